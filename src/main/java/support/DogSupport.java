package support;

/** Held by the Pi robot dog's RaspiDogCommandSender, which sends each command straight away. */
public class DogSupport {
}
