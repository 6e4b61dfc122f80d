package command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the arm's screens when a value changes: the last command, the position, the queue
 * counts. The listeners are shared, so they outlive each new RobotController; they may be called
 * on worker threads.
 */
public class CommandDispatcher {
    public interface DispatchListener {
        void onPropertyChanged(String key, Object oldValue, Object newValue);
    }

    private static final List<DispatchListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(DispatchListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DispatchListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(String key, Object oldValue, Object newValue) {
        for (DispatchListener listener : listeners) {
            listener.onPropertyChanged(key, oldValue, newValue);
        }
    }
}
