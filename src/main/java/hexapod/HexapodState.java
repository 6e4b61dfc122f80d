package hexapod;

/** Held by the Pi hexapod's HexapodCommander, which sends each command straight away. */
public class HexapodState {
}
