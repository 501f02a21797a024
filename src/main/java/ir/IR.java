package ir;

/**
 * The IR's node classes, built by IRParser and run by IRInterp. The nodes that IRInterp's error
 * messages print, with the operands and operators inside them, print as the IR text that IRParser
 * reads.
 */
public class IR {

    // Program, data and functions

    public static class Program {
	Data[] data;
	Func[] funcs;
	Program(Data[] data, Func[] funcs) {
	    this.data = data;
	    this.funcs = funcs;
	}
    }

    /**
     * A global data block of size storage slots, with the names in items stored one per pointer
     * slot.
     */
    public static class Data {
	Global name;
	int size;
	Global[] items;
	Data(Global name, int size, Global[] items) {
	    this.name = name;
	    this.size = size;
	    this.items = items;
	}
    }

    public static class Func {
	Global gname;
	Id[] params;
	Inst[] code;
	Func(Global gname, Id[] params, Inst[] code) {
	    this.gname = gname;
	    this.params = params;
	    this.code = code;
	}
    }

    // Instructions

    public interface Inst {}

    public static class Binop implements Inst {
	BOP op;
	Dest dst;
	Src src1, src2;
	Binop(BOP op, Dest dst, Src src1, Src src2) {
	    this.op = op;
	    this.dst = dst;
	    this.src1 = src1;
	    this.src2 = src2;
	}
	public String toString() {
	    return dst + " = " + src1 + " " + op + " " + src2;
	}
    }

    public static class Unop implements Inst {
	UOP op;
	Dest dst;
	Src src;
	Unop(UOP op, Dest dst, Src src) {
	    this.op = op;
	    this.dst = dst;
	    this.src = src;
	}
    }

    public static class Move implements Inst {
	Dest dst;
	Src src;
	Move(Dest dst, Src src) {
	    this.dst = dst;
	    this.src = src;
	}
    }

    public static class Load implements Inst {
	Dest dst;
	Addr addr;
	Load(Dest dst, Addr addr) {
	    this.dst = dst;
	    this.addr = addr;
	}
    }

    public static class Store implements Inst {
	Type type;
	Addr addr;
	Src src;
	Store(Type type, Addr addr, Src src) {
	    this.type = type;
	    this.addr = addr;
	    this.src = src;
	}
    }

    /**
     * A direct call names a Global; an indirect one (ind) reads the callee's name from tgt. rdst is
     * null when the result is not kept.
     */
    public static class Call implements Inst {
	boolean ind;
	CallTgt tgt;
	Src[] args;
	Dest rdst;
	Call(boolean ind, CallTgt tgt, Src[] args, Dest rdst) {
	    this.ind = ind;
	    this.tgt = tgt;
	    this.args = args;
	    this.rdst = rdst;
	}
    }

    // val is null for a return without a value
    public static class Return implements Inst {
	Src val;
	Return(Src val) {
	    this.val = val;
	}
    }

    public static class CJump implements Inst {
	ROP op;
	Src src1, src2;
	Label lab;
	CJump(ROP op, Src src1, Src src2, Label lab) {
	    this.op = op;
	    this.src1 = src1;
	    this.src2 = src2;
	    this.lab = lab;
	}
	public String toString() {
	    return "if " + src1 + " " + op + " " + src2 + " goto " + lab;
	}
    }

    public static class Jump implements Inst {
	Label lab;
	Jump(Label lab) {
	    this.lab = lab;
	}
    }

    public static class LabelDec implements Inst {
	Label lab;
	LabelDec(Label lab) {
	    this.lab = lab;
	}
    }

    public static class Label {
	String name;
	Label(String name) {
	    this.name = name;
	}
	public String toString() {
	    return name;
	}
    }

    // offset[base]
    public static class Addr {
	Src base;
	int offset;
	Addr(Src base, int offset) {
	    this.base = base;
	    this.offset = offset;
	}
    }

    // Operands

    public interface Dest {}

    public interface Src {}

    public interface CallTgt {}

    public static class Temp implements Dest, Src, CallTgt {
	int num;
	Temp(int num) {
	    this.num = num;
	}
	public String toString() {
	    return "%" + num;
	}
    }

    public static class Id implements Dest, Src, CallTgt {
	String s;
	Id(String s) {
	    this.s = s;
	}
	public String toString() {
	    return s;
	}
    }

    // The name as written, with its leading underscore
    public static class Global implements Src, CallTgt {
	String s;
	Global(String s) {
	    this.s = s;
	}
	public String toString() {
	    return s;
	}
    }

    public static class IntLit implements Src {
	int i;
	IntLit(int i) {
	    this.i = i;
	}
	public String toString() {
	    return "" + i;
	}
    }

    public static class BoolLit implements Src {
	boolean b;
	BoolLit(boolean b) {
	    this.b = b;
	}
	public String toString() {
	    return "" + b;
	}
    }

    // The text between the quotes
    public static class StrLit implements Src {
	String s;
	StrLit(String s) {
	    this.s = s;
	}
	public String toString() {
	    return "\"" + s + "\"";
	}
    }

    // Operators: a Binop takes either kind, so both are BOPs

    public interface BOP {}

    public enum AOP implements BOP {
	ADD("+"), SUB("-"), MUL("*"), DIV("/"), AND("&&"), OR("||");
	final String text;
	AOP(String text) {
	    this.text = text;
	}
	public String toString() {
	    return text;
	}
    }

    public enum ROP implements BOP {
	EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");
	final String text;
	ROP(String text) {
	    this.text = text;
	}
	public String toString() {
	    return text;
	}
    }

    public enum UOP { NEG, NOT }

    // Each type's size in storage slots
    public enum Type {
	INT(4), BOOL(1), PTR(8);
	final int size;
	Type(int size) {
	    this.size = size;
	}
    }
}
