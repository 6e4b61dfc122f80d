/*
 * Rebuilds a FavaDiagnosticsEntity from a Parcel for the Parcelable.Creator contract.
 * createFromParcel walks tagged fields, keeps three values and builds the entity from them, while
 * newArray supplies typed arrays of the requested size.
 */
package app.diagnostics.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int fieldCount = 0;
        int fieldID = 0;
        int fieldValueCode = 0;
        String fieldValueDescriptiveMessage = null;
        int fieldValueLogIndex = 0;
        
        fieldCount = SafeParcelReader.J(parcel);
        while (parcel.dataPosition() < fieldCount) {
            fieldID = SafeParcelReader.B(parcel);
            int fieldIndex = SafeParcelReader.u(fieldID);
            // Dispatch on the value u derives from each header: 1 and 3 fill the two ints, 2 fills
            // the message, and anything else goes to I. A repeated field overwrites the earlier
            // one.
            switch (fieldIndex) {
                case 1:
                    fieldValueCode = SafeParcelReader.D(parcel, fieldID);
                    continue;
                case 2:
                    fieldValueDescriptiveMessage = SafeParcelReader.o(parcel, fieldID);
                    continue;
                case 3:
                    fieldValueLogIndex = SafeParcelReader.D(parcel, fieldID);
                    continue;
                default:
                    SafeParcelReader.I(parcel, fieldID);
                    continue;
            }
        }
        
        SafeParcelReader.t(parcel, fieldCount);
        // Fields absent from the parcel reach the constructor as 0 or null.
        FavaDiagnosticsEntity entity = new FavaDiagnosticsEntity(fieldValueCode, fieldValueDescriptiveMessage, fieldValueLogIndex);
        
        return entity;
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
