/*
 * Runs SystemSim.main on example files or on temporary hex files, captures standard output as
 * lines, and checks the messages, clock, idle ticks and instruction counts. Each message is
 * prefixed with the sender's base register: 256 is partition 1, where program 0 runs, and 512 is
 * the next partition, so it belongs to the first job that program 0 execs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemSimTest {

    @TempDir
    Path dir;

    @Test
    void execErrorsAndUnknownCall() throws IOException {
        // Program 0: exec 7, exec 1 fifteen times, putSlot from outside memory; program 1: syscall 9.
        List<String> lines = run(hex("50001007" + " 50001001".repeat(15) + " 50004800"), hex("50009000"));
        // The fourth line comes from the first exec'd copy of program 1, in partition 2 at base
        // 512.
        assertEquals(List.of("256: exec: no program 7", "256: exec: no free partition", "256: killed (invalidAddress)",
                "512: killed ([SystemCall.toString(9) unknown])"), lines.subList(0, 4));
    }

    @Test
    void hello() throws IOException {
        assertEquals(List.of("256: Hello, world!", "256: Goodbye.", "clock: 23", "idle: 19", "add: 19", "syscall: 1",
                "print: 2"), run("examples/hello.hex"));
    }

    /**
     * Writes the words to a new temporary file and returns its path for run.
     */
    private String hex(String words) throws IOException {
        return Files.writeString(Files.createTempFile(dir, "", ".hex"), words).toString();
    }

    @Test
    void killedJobs() throws IOException {
        List<String> lines = run(hex("31200fff"));
        assertEquals(List.of("256: killed (invalidAddress)", "clock: 21"), lines.subList(0, 2));
        lines = run(hex("63001000 1000")); // compare with the word at 4096
        assertEquals("256: killed (invalidAddress)", lines.get(0));
        lines = run(hex("00000000"));
        assertEquals(List.of("256: killed (illegalInstruction)", "clock: 21"), lines.subList(0, 2));
    }

    @Test
    void longJobIsTimeSliced() throws IOException {
        // Program 0: exec 1, loop 100 times, print "lo"; program 1: print "hi".
        List<String> lines = run(hex("50001001 11006001 61006064 81001000 c1007000 50002000 0 6c6f0000"),
                hex("c1002000 50002000 68690000"));
        // hi prints before lo because the countdown preempts the long loop and lets the second job
        // run.
        assertEquals(List.of("512: hi", "256: lo"), lines.subList(0, 2));
    }

    @Test
    void loopComputesAndBranches() throws IOException {
        // i += 1, p *= 2 while i < 5; [pointer to p] /= 4; p -= 3 read from a local word; print "loop done" if p == 5.
        List<String> lines = run(hex("1100c001 f100d002 6100c005 81000000 d300e004 b130d00f 6100d005 9100a000 c1010000"
                + " 50002000 c1012000 50002000 0 1 10d 3 77726f6e 67000000 6c6f6f70 20646f6e 65000000"));
        assertEquals("256: loop done", lines.get(0));
        // containsAll checks only these counts, not their order or the other counts.
        assertTrue(lines.containsAll(List.of("blt: 5", "beq: 1", "subtract: 1", "divide: 1", "mult: 5")));
    }

    @Test
    void producerConsumer() throws IOException {
        assertEquals(List.of("512: put 1..5", "768: 1..5 in order", "clock: 104", "idle: 36", "add: 46", "br: 5",
                "syscall: 18", "compare: 15", "blt: 10", "print: 2"),
                run("examples/init.hex", "examples/producer.hex", "examples/consumer.hex"));
    }

    private List<String> run(String... files) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Kernel messages and the final report go to System.out, so it is captured here and
        // restored in finally even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            SystemSim.main(files);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().lines().toList();
    }

    @Test
    void yieldAlternates() throws IOException {
        // Program 0 waits for program 1's putSlot; each prints "a", yields, prints "b".
        List<String> lines = run(hex("50001001 50003006 c1007000 50005000 c1008000 50002000 0 61000000 62000000"),
                hex("50004005 c1006000 50005000 c1007000 50002000 0 61000000 62000000"));
        // Each yield hands the CPU to the other job, so the two jobs' lines alternate.
        assertEquals(List.of("512: a", "256: a", "512: b", "256: b"), lines.subList(0, 4));
    }
}
