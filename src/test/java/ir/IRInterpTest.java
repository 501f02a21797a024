/*
 * Tests run IRInterp end to end: runExample calls main once on example.ir, and every other test
 * turns IR text into a Program through the static IRParser and runs it with IRInterp.execute while
 * capturing standard output. capture redirects System.out into a buffer and restores it however
 * the run ends. fails wraps a body in a _main function and checks only the message of whatever it
 * throws.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class IRInterpTest {

    /**
     * What main printed for example.ir, checked by mainRunsExample.
     */
    static String exampleOutput;

    // The static parser is built once per JVM, here by main; later parses use ReInit.
    @BeforeClass
    public static void runExample() throws Throwable {
	exampleOutput = capture(() -> IRInterp.main(new String[] {"example.ir"}));
    }

    /**
     * Restoring System.out in finally keeps later tests printing to the console even when the
     * program throws; output printed before a throw is lost with the buffer.
     */
    static String capture(ThrowingRunnable r) throws Throwable {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buf, true));
	try {
	    r.run();
	} finally {
	    System.setOut(out);
	}
	return buf.toString();
    }

    /**
     * ReInit points the static parser at the new text, so tests must not parse concurrently.
     */
    static IR.Program parse(String text) throws Exception {
	IRParser.ReInit(new ByteArrayInputStream(text.getBytes()));
	return IRParser.Program();
    }

    static String run(String text) throws Throwable {
	IR.Program p = parse(text);
	return capture(() -> IRInterp.execute(p));
    }

    /**
     * Any Throwable counts, so Java exceptions such as the ArithmeticException behind "/ by zero"
     * are checked the same way as interpreter errors.
     */
    static void fails(String main, String message) {
	Throwable e = assertThrows(Throwable.class, () -> run("_main () {\n" + main + "\n}"));
	assertEquals(message, e.getMessage());
    }

    @Test
    public void mainRunsExample() {
	assertEquals("42\n15\nfalse\n120\ndone\n", exampleOutput);
    }

    @Test
    public void mainWithoutFileName() throws Throwable {
	assertEquals("You must provide an input file name.\n",
		     capture(() -> IRInterp.main(new String[0])));
    }

    @Test
    public void arithmeticLogicAndComparisons() throws Throwable {
	// With y = -7, y / 2 is expected as -3 and 7 / 2 as 3, so integer division truncates toward
	// zero.
	assertEquals("9\n5\n14\n-3\n3\nfalse\ntrue\ntrue\ntrue\nfalse\nfalse\nfalse\ntrue\ntrue\n",
		     run("""
	    _main ()
	    {
	      y = -7
	      %1 = 7 + 2
	      %2 = 7 - 2
	      %3 = 7 * 2
	      %4 = y / 2
	      %5 = 7 / 2
	      %6 = 7 == 2
	      %7 = 7 != 2
	      %8 = 2 < 7
	      %9 = 2 <= 2
	      %10 = 2 > 7
	      %11 = 2 >= 7
	      %12 = %6 && %7
	      %13 = %6 || %7
	      %14 = !%6
	      call _printInt(%1)
	      call _printInt(%2)
	      call _printInt(%3)
	      call _printInt(%4)
	      call _printInt(%5)
	      call _printBool(%6)
	      call _printBool(%7)
	      call _printBool(%8)
	      call _printBool(%9)
	      call _printBool(%10)
	      call _printBool(%11)
	      call _printBool(%12)
	      call _printBool(%13)
	      call _printBool(%14)
	    }
	    """));
    }

    @Test
    public void labelsAndJumps() throws Throwable {
	// With no data blocks, successive _malloc(1) calls are expected to return 0, 1, 2, so the loop
	// exits on the third call and prints 2. L1 exists in both functions, so labels resolve within
	// their own function.
	assertEquals("2\n0\nend\n", run("""
	    _count (n)
	    {
	    L1:
	      n = n - 1
	      if n > 0 goto L1
	      return n
	    }

	    _main ()
	    {
	    L1:
	      %1 = call _malloc(1)
	      if %1 < 2 goto L1
	      call _printInt(%1)
	      %2 = call _count(5)
	      call _printInt(%2)
	      b = false
	      if b == false goto L2
	      call _printStr("skipped")
	    L2:
	      if b != false goto L3
	      goto L4
	    L3:
	      call _printStr("skipped")
	    L4:
	      call _printStr("end")
	    }
	    """));
    }

    @Test
    public void callsWithParametersReturnsAndRecursion() throws Throwable {
	// _fib(10) gives 55, and _add prints 55 + 3 = 58; the "a = 0" after its return is never
	// reached.
	assertEquals("55\n58\n", run("""
	    _fib (n)
	    {
	      if n < 2 goto L1
	      %1 = n - 1
	      %2 = call _fib(%1)
	      %3 = n - 2
	      %4 = call _fib(%3)
	      %5 = %2 + %4
	      return %5
	    L1:
	      return n
	    }

	    _add (a, b)
	    {
	      %1 = a + b
	      call _printInt(%1)
	      return
	      a = 0
	    }

	    _main ()
	    {
	      %1 = call _fib(10)
	      call _printInt(%1)
	      call _add(%1, 3)
	    }
	    """));
    }

    @Test
    public void dataMallocLoadsAndStores() throws Throwable {
	// _a sits at offset 0 and _b at 8, one PTR apiece, so _malloc returns 16, just past the
	// 16-slot block. The INT store at 0 covers slots 0 to 3, leaving the BOOL at 4 readable, while
	// slot 1 reads as UndVal.
	assertEquals("_a\n_b\n16\n7\ntrue\nUndVal\n", run("""
	    data _d (16): _a, _b
	    _main ()
	    {
	      %1 = [_d]
	      %2 = 8[_d]
	      %3 = call _malloc(8)
	      5[%3]:B = true
	      4[%3]:B = true
	      [%3]:I = 7
	      %4 = [%3]
	      %5 = 4[%3]
	      %6 = 1[%3]
	      call _printStr(%1)
	      call _printStr(%2)
	      call _printInt(%3)
	      call _printInt(%4)
	      call _printBool(%5)
	      call _printStr(%6)
	    }
	    """));
    }

    @Test
    public void indirectCalls() throws Throwable {
	// *_vt reads the name at offset 0 of _vt and calls _one; 8[_vt] loads _two for the second
	// call.
	assertEquals("1\n2\n", run("""
	    data _vt (16): _one, _two
	    _one () { return 1 }
	    _two () { return 2 }
	    _main ()
	    {
	      %1 = call *_vt()
	      %2 = 8[_vt]
	      %3 = call *%2()
	      call _printInt(%1)
	      call _printInt(%3)
	    }
	    """));
    }

    @Test
    public void errors() throws Exception {
	// Each expected message embeds the failing instruction as its toString prints it.
	fails("x = %1", "Src '%1' has no value");
	fails("x = 1 + true", "Bad operands in Binop: x = 1 + true");
	fails("x = true + false", "Logic OP expected in Binop: +");
	fails("x = true < false", "AOP expected in Binop: <");
	fails("x = -true", "Integer value expected");
	fails("if 1 == true goto L", "Error in CJump: if 1 == true goto L");
	fails("if true < false goto L", "Wrong op in CJump: <");
	fails("call _nope()", "Func _nope is not defined.");
	fails("x = 1 / 0", "/ by zero");
	// A program without _main fails with IntException before running anything.
	assertEquals("Func 'main' is not defined.",
		     assertThrows(IRInterp.IntException.class, () -> run("_f () { return }")).getMessage());
	Throwable e = assertThrows(ParseException.class, () -> parse("_main () {\n  x = = 1\n}"));
	// Column 7 is the second '='.
	assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 7"));
    }

    @Test
    public void secondExecuteStartsFromEmptyStorage() throws Throwable {
	// Running the same Program twice must print the same thing: storage restarts empty, so _malloc
	// again returns 8, just past _d.
	IR.Program p = parse("""
	    data _d (8)
	    _five () { return 5 }
	    _none () { return }
	    _main ()
	    {
	      %1 = call _none()
	      call _printStr(%1)
	      %2 = call _five()
	      %3 = call _malloc(1)
	      call _printInt(%3)
	    }
	    """);
	assertEquals("UndVal\n8\n", capture(() -> IRInterp.execute(p)));
	assertEquals("UndVal\n8\n", capture(() -> IRInterp.execute(p)));
    }
}
