package command;

/** Held by the ESP32 car's CommandSender, which sends each command straight away. */
public class CommandBuffer {
}
