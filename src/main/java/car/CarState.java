package car;

/** Held by the Pi 4WD car's CarCommander, which sends each setting straight away. */
public class CarState {
}
