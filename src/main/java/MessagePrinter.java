/**
 * Prints a message on standard output behind the base register (BR) of the job that sends it.
 */
class MessagePrinter {

    private final Storage storage;

    MessagePrinter(Storage storage) {
        this.storage = storage;
    }

    /**
     * @return false, printing nothing, if the message has a character outside printable ASCII.
     */
    boolean printMsg(String message) {
        // Rejects control characters and anything beyond ASCII 126.
        if (message.chars().anyMatch(c -> c < 32 || c > 126)) {
            return false;
        }
        // BR holds the running job's base, so a job at 256 prints "256: ...".
        System.out.println(storage.fetchMem(0xf) + ": " + message); // 0xf == address(BR)
        return true;
    }
}
