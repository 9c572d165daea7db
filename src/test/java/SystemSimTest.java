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

    private String hex(String words) throws IOException {
        return Files.writeString(Files.createTempFile(dir, "", ".hex"), words).toString();
    }

    private List<String> run(String... files) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            SystemSim.main(files);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().lines().toList();
    }

    @Test
    void hello() throws IOException {
        assertEquals(List.of("256: Hello, world!", "256: Goodbye.", "clock: 23", "idle: 19", "add: 19", "syscall: 1",
                "print: 2"), run("examples/hello.hex"));
    }

    @Test
    void killedJobs() throws IOException {
        List<String> lines = run(hex("31200fff"));
        assertEquals(List.of("256: killed (invalidAddress)", "clock: 21"), lines.subList(0, 2));
        lines = run(hex("00000000"));
        assertEquals(List.of("256: killed (illegalInstruction)", "clock: 21"), lines.subList(0, 2));
    }

    @Test
    void loopComputesAndBranches() throws IOException {
        // i += 1, p *= 2 while i < 5; [pointer to p] /= 4; p -= local word 3; print "loop done" if p == 5.
        List<String> lines = run(hex("1100c001 f100d002 6100c005 81000000 d300e004 b130d00f 6100d005 9100a000 c1010000"
                + " 50002000 c1012000 50002000 0 1 10d 3 77726f6e 67000000 6c6f6f70 20646f6e 65000000"));
        assertEquals("256: loop done", lines.get(0));
        assertTrue(lines.containsAll(List.of("blt: 5", "beq: 1", "subtract: 1", "divide: 1", "mult: 5")));
    }
}
