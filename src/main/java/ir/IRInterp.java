/*
 * Runs a parsed IR program. main parses a file with IRParser, and execute(Program) resets the
 * shared tables, lays out each data block in a flat storage list, registers functions by name and
 * runs "_main". Each function run maps labels to instruction indexes, then steps through its code;
 * each instruction handler returns CONTINUE, RETURN or the index to jump to. Temps and named
 * variables live in a per-call Env, while storage, dataMap, funcMap and retVal are static and
 * shared by all calls, so execute(Program) must run first. Results pass back to the caller through
 * retVal.
 */
package ir;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IRInterp {

    // Runtime value: int, bool, string or undefined
    abstract static class Val { 
        /**
         * One shared instance marks cells with no value; storageAlloc and storageSet fill cells
         * with it.
         */
        static final UndVal Undefined = new UndVal();
        /**
         * The base accessors throw, so only IntVal gives an int and only BoolVal gives a boolean;
         * asking a StrVal or Undefined raises IntException.
         */
        int asInt() throws Exception {
            throw new IntException("Integer value expected");
        }
        boolean asBool() throws Exception {
            throw new IntException("Boolean value expected");
        }
    }

    static class IntVal extends Val {
        int i;
        IntVal(int i) {
            this.i = i;
        }

	@Override
        int asInt() throws Exception {
            return i;
        }
        public String toString() {
            return ""+i;
        }
    }

    static class BoolVal extends Val {
        boolean b;
        BoolVal(boolean b) {
            this.b = b;
        }
	@Override
        boolean asBool() throws Exception {
            return b;
        }
        public String toString() {
            return ""+b;
        }
    }

    static class StrVal extends Val {
        String s;
        StrVal(String s) {
            this.s = s;
        }
        public String toString() {
            return s;
        }
    }

    static class UndVal extends Val {
        public String toString() {
            return "UndVal";
        }
    }

    static class IntException extends Exception {
        public IntException(String msg) {
            super(msg);
        }
    }

    // Storage

    static ArrayList<Val> storage;
  
    /**
     * Appends size Undefined cells and returns the index of the first. Addresses are plain list
     * indexes: with 5 cells already used, size 3 takes cells 5..7 and returns 5. A size of zero or
     * less adds nothing and returns the current end.
     */
    static int storageAlloc(int size) {
        int loc = storage.size();
        for(int i = 0; i < size; i++)
            storage.add(Val.Undefined);
        return loc;
    }

    /**
     * The value goes in the first cell and the other type.size-1 cells are reset to Undefined, so
     * a wide value is only read back from its first cell. loc must already be allocated or set
     * throws IndexOutOfBoundsException.
     */
    static void storageSet(IR.Type type, int loc, Val val) {
        storage.set(loc, val);
        for(int i = 1; i < type.size; i++)
            storage.set(loc + i, Val.Undefined);
    }

    static Val storageGet(int loc) {
        return storage.get(loc);
    }

    /**
     * Data block name to an IntVal holding the block's first storage index.
     */
    static HashMap<String, Val> dataMap;

    static HashMap<String, IR.Func> funcMap;

    // Fields

    static final int CONTINUE = -2;
    /**
     * Both markers are negative, so they can never clash with a label index, which is always 0 or
     * more.
     */
    static final int RETURN = -1;
    /**
     * Set by Return and read by the caller after the callee finishes. It is not cleared between
     * calls, so a return with no value leaves the previous value in place.
     */
    static Val retVal;
    
    /**
     * A fresh Env is made for every call, so a callee never sees its caller's temps or variables.
     */
    static class Env {

	HashMap<String, Integer> labelMap;
	HashMap<Integer, Val> tempMap;
	HashMap<String, Val> varMap;

	Env() {
	    labelMap = new HashMap<String, Integer>();
	    tempMap = new HashMap<Integer, Val>();
	    varMap = new HashMap<String, Val>();
	}
	
	public String toString() {
	    return "Env: labels" + labelMap + " temps" + tempMap + " vars" + varMap;
	}
    }

    // Entries
    
    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            IR.Program p;
            try (FileInputStream stream = new FileInputStream(args[0])) {
                // Program is called statically, so the constructor call is needed first to bind
                // the parser to the stream.
                new IRParser(stream);
                p = IRParser.Program();
            }
            execute(p);
        } else
            System.out.println("You must provide an input file name.");
    }
    
    /**
     * Data is laid out before any code runs, and every function is registered before "_main"
     * starts, so calls resolve whatever order functions appear in.
     */
    public static void execute(IR.Program n) throws Exception {
        dataMap = new HashMap<String, Val>();
        funcMap = new HashMap<String, IR.Func>();
        storage = new ArrayList<Val>();
        retVal = Val.Undefined;
        for (IR.Data d : n.data)
            execute(d);
        for (IR.Func f : n.funcs)
            funcMap.put(f.gname.s, f);
        IR.Func f = funcMap.get("_main");
        if (f == null)
            throw new IntException("Func 'main' is not defined.");
	execute(f, new Env());
    }

    // Store all global data

    public static void execute(IR.Data n) throws Exception {
	// The block's start index is bound to its name, and each item is stored as a StrVal one
	// PTR.size step after the last: at loc, loc+PTR.size, loc+2*PTR.size and so on.
	int loc = storageAlloc(n.size);
        dataMap.put(n.name.s, new IntVal(loc));
        for (IR.Global l : n.items) {
            // String values
            storageSet(IR.Type.PTR, loc, new StrVal(l.s));
            loc += IR.Type.PTR.size;
	}
    }

    static void execute(IR.Func n, Env env) throws Exception {
	// Labels are collected in a first pass so that jumps to later labels resolve.
	for(int i = 0; i < n.code.length; i++) {
	    if(n.code[i] instanceof IR.LabelDec)
		// lab.name -> instruction index
		env.labelMap.put(((IR.LabelDec) n.code[i]).lab.name, i);
	}

	int idx = 0;
	// Running past the last instruction ends the call just as a Return would, but leaves retVal
	// unchanged.
	while(idx < n.code.length) {
	    int next = execute(n.code[idx], env);
	    if(next == CONTINUE) {
		idx++;
	    } else if(next == RETURN) {
		break;
	    } else {
		// label instruction index
		idx = next;
	    }
	}
    }

  // Treat each type of node...
    
    static int execute(IR.Inst n, Env env) throws Exception {        
	// LabelDec does nothing at run time, since its index was already recorded.
	if(n instanceof IR.Binop)
	    return execute((IR.Binop) n, env);
	if(n instanceof IR.Unop)
	    return execute((IR.Unop) n, env);
	if(n instanceof IR.Move)
	    return execute((IR.Move) n, env);
	if(n instanceof IR.Load)
	    return execute((IR.Load) n, env);
	if(n instanceof IR.Store)
	    return execute((IR.Store) n, env);
	if(n instanceof IR.Call)
	    return execute((IR.Call) n, env);
	if(n instanceof IR.Return)
	    return execute((IR.Return) n, env);
	if(n instanceof IR.CJump)
	    return execute((IR.CJump) n, env);
	if(n instanceof IR.Jump)
	    return execute((IR.Jump) n, env);
	if(n instanceof IR.LabelDec)
	    return CONTINUE;

        throw new IntException("Unknown Inst: " + n);
    }

    /**
     * A Dest that is neither Temp nor Id is ignored.
     */
    static void assign(IR.Dest dst, Val val, Env env) {
	if(dst instanceof IR.Temp) {
	    env.tempMap.put(((IR.Temp) dst).num, val);
	} else if(dst instanceof IR.Id) {
	    env.varMap.put(((IR.Id) dst).s, val);	
	}
    }

    static int execute(IR.Binop n, Env env) throws Exception {
	// Both operands are evaluated first. Two ints allow arithmetic or comparison; two bools allow
	// only AND and OR; mixed types throw. Int results wrap on overflow, and DIV truncates toward
	// zero (-7 / 2 gives -3) and throws ArithmeticException on zero.
	Val lval = execute(n.src1, env), rval = execute(n.src2, env), res = null;
	if(lval instanceof IntVal && rval instanceof IntVal) {
	    int l = lval.asInt(), r = rval.asInt();
	    if(n.op instanceof IR.AOP) {
		IR.AOP op = (IR.AOP) n.op;
		switch(op) {
		case ADD:
		    res = new IntVal(l + r);
		    break;
		case SUB:
		    res = new IntVal(l - r);
		    break;
		case MUL:
		    res = new IntVal(l * r);
		    break;
		case DIV:
		    res = new IntVal(l / r);
		    break;
		default:
		    throw new IntException("Bad AOP in Binop: " + op);
		}
	    } else if(n.op instanceof IR.ROP) {
		IR.ROP op = (IR.ROP) n.op;
		switch(op) {
		case EQ:
		    res = new BoolVal(l == r);
		    break;
		case NE:
		    res = new BoolVal(l != r);
		    break;
		case LT:
		    res = new BoolVal(l < r);
		    break;
		case LE:
		    res = new BoolVal(l <= r);
		    break;
		case GT:
		    res = new BoolVal(l > r);
		    break;
		case GE:
		    res = new BoolVal(l >= r);
		    break;
		default:
		    throw new IntException("Bad ROP in Binop: " + op);
		}
	    }
	} else if (lval instanceof BoolVal && rval instanceof BoolVal) {
	    boolean l = lval.asBool(), r = rval.asBool();
	    // AND and OR are members of AOP, not ROP. Both sides were already evaluated, so nothing
	    // short-circuits here.
	    if(n.op instanceof IR.AOP) {
		IR.AOP op = (IR.AOP) n.op;
		// And/Or
		switch(op) {
		case AND:
		    res = new BoolVal(l && r);
		    break;
		case OR:
		    res = new BoolVal(l || r);
		    break;
		default:
		    throw new IntException("Logic OP expected in Binop: " + op);
		}
	    } else
		throw new IntException("AOP expected in Binop: " + n.op);		
	} else
	    throw new IntException("Bad operands in Binop: " + n);

	assign(n.dst, res, env);	    
    	return CONTINUE;
    }

    static int execute(IR.Unop n, Env env) throws Exception {
	Val val = execute(n.src, env), res;
	// NEG goes through asInt and NOT through asBool, so a value of the wrong type throws.
	if(n.op == IR.UOP.NEG)
	    res = new IntVal(-val.asInt());
	else if(n.op == IR.UOP.NOT)
	    res = new BoolVal(!val.asBool());
	else
	    throw new IntException("Wrong op in Unop inst: " + n.op);
	assign(n.dst, res, env);
	return CONTINUE;	
    }

    static int execute(IR.Move n, Env env) throws Exception{
	Val val = execute(n.src, env);
	assign(n.dst, val, env);
	return CONTINUE;
    }

    /**
     * A StrVal base names a data block and is replaced by that block's start index; any other base
     * must be an int. The offset is then added, so a block at 4 with offset 2 gives address 6.
     */
    static int execute(IR.Addr n, Env env) throws Exception {
	Val val = execute(n.base, env);
	if(val instanceof StrVal) {
	    String s = ((StrVal) val).s;
	    val = dataMap.get(s);
	    if(val == null)
		throw new IntException("No data found for " + s);
	}
	return val.asInt() + n.offset;
    }

    static int execute(IR.Load n, Env env) throws Exception {
	// Cells that have been allocated hold Undefined rather than null, so loading an unwritten cell
	// yields Undefined.
	int loc = execute(n.addr, env);
	Val val = storageGet(loc);
	if(val == null)
	    throw new IntException("No value at storage location " + loc);
	assign(n.dst, val, env);
	return CONTINUE;
    }

    static int execute(IR.Store n, Env env) throws Exception {	
	// The source is evaluated before the address.
	Val val = execute(n.src, env);
	int loc = execute(n.addr, env);
	storageSet(n.type, loc, val);
	return CONTINUE;
    }

    /**
     * Ints may use all six comparisons, bools only EQ and NE; any other pair of types throws.
     */
    static int execute(IR.CJump n, Env env) throws Exception {
	Val lval = execute(n.src1, env), rval = execute(n.src2, env);
	boolean cond;
	if(lval instanceof IntVal && rval instanceof IntVal) {
	    int l = lval.asInt(), r = rval.asInt();
	    switch(n.op) {
	    case EQ:
		cond = l == r;
		break;
	    case NE:
		cond = l != r; 
		break;
	    case LT:
		cond = l < r; 
		break;
	    case LE:
		cond = l <= r;
		break;
	    case GT:
		cond = l > r;
		break;
	    case GE:
		cond = l >= r; 
		break;
	    default:
		throw new IntException("Wrong op in CJump: " + n.op);		
	    }
	} else if (lval instanceof BoolVal && rval instanceof BoolVal) {
	    boolean l = lval.asBool(), r = rval.asBool();
	    switch(n.op) {
	    case EQ:
		cond = l == r;
		break;
	    case NE:
		cond = l != r;
		break;
	    default:
		throw new IntException("Wrong op in CJump: " + n.op);
	    }
	} else
	    throw new IntException("Error in CJump: " + n);

	// A true condition returns the label's index, which execute(Func) uses as the next
	// instruction.
	if(cond)
	    return env.labelMap.get(n.lab.name);
	else
	    return CONTINUE;
    }

    static int execute(IR.Jump n, Env env) throws Exception {
	return env.labelMap.get(n.lab.name);
    }

    static int execute(IR.Call n, Env env) throws Exception {
	// Resolve the callee name
	String name;
	// A direct call names its function through a Global. An indirect call through a Global reads
	// that data block's first cell, which holds a function name as a StrVal. A Temp or Id target
	// must itself hold that StrVal.
	if(!n.ind) {
	    assert n.tgt instanceof IR.Global;
	    name = ((IR.Global) n.tgt).s;
	} else {
	    Val target;
	    if(n.tgt instanceof IR.Global) {
		IntVal val = (IntVal) dataMap.get(((IR.Global) n.tgt).s);
		if(val == null)
		    throw new IntException("No data defined for " + n.tgt);
		target = storageGet(val.i);
		if(target == null)
		    throw new IntException("No value at storage location " + val.i);
	    } else
		// Temp/Id
		target = execute(n.tgt, env);
	    
	    assert target instanceof StrVal;
	    name = ((StrVal) target).s;	    	   
	}
	
	// Builtin
	if(name.equals("_printStr")) {
	    if(n.args != null && n.args.length > 0) {
	        Val val = execute(n.args[0], env);
		System.out.println("" + val);
	    } else {
		System.out.println();
	    }
	} else if (name.equals("_printInt") || name.equals("_printBool")) {
	    assert n.args != null && n.args.length > 0;
	    Val val = execute(n.args[0], env);
	    System.out.println("" + val);
	} else if (name.equals("_malloc")) {
	    // Storage alloc and set rdst
	    assert n.args != null;
	    Val val = execute(n.args[0], env);
	    // The argument is the number of cells to allocate; the start index is stored in rdst as an
	    // IntVal.
	    int loc = storageAlloc(val.asInt());
	    assign(n.rdst, new IntVal(loc), env);
	} else {
	    IR.Func func = funcMap.get(name);
	    if (func == null)
		throw new IntException("Func " + name + " is not defined.");

	    // Env for new function
	    Env newenv = new Env();
	    // Each parameter is bound under its string form to an argument evaluated in the caller's
	    // Env. Only the first params.length arguments are used.
	    for (int i = 0; i < func.params.length; i++) {
		String pname = "" + func.params[i];
		Val argval = execute(n.args[i], env);
		newenv.varMap.put(pname, argval);
	    }
	    // Run and get rval
	    execute(func, newenv);
	    // retVal is read only after the callee's loop has ended.
	    assign(n.rdst, retVal, env);
        }
	return CONTINUE;
    }
    
    static int execute(IR.Return n, Env env) throws Exception {
	// Only a Return with a value changes retVal; both forms end the function.
	if(n.val != null)
	    retVal = execute(n.val, env);
	return RETURN;
    }

    static Val execute(IR.Src n, Env env) throws Exception {
	
	// Temp and Id are looked up in the Env, so one that was never assigned gives null and throws.
	// A Global gives its own name as a StrVal, which Addr or Call then resolves.
	Val val = null;
	// Id/Temp, fetch from map
	if (n instanceof IR.Temp)
	    val = env.tempMap.get(((IR.Temp) n).num);
	if (n instanceof IR.Id) 
	    val = env.varMap.get(((IR.Id) n).s);

	if (n instanceof IR.Global)
	    val = new StrVal(((IR.Global) n).s);
	if (n instanceof IR.IntLit)
	    val = new IntVal(((IR.IntLit) n).i);
	if (n instanceof IR.BoolLit)
	    val = new BoolVal(((IR.BoolLit) n).b);
	if (n instanceof IR.StrLit)
	    val = new StrVal(((IR.StrLit) n).s);

	if(val == null)
	    throw new IntException("Src '" + n + "' has no value");

	return val;
    }

    static Val execute(IR.CallTgt n, Env env) throws Exception {
	// A Temp, Id or Global target is read as in Src; any other kind of target gives null and
	// throws.
	Val val = null;
	// Like Src, limited to Temp/Id/Global
	if (n instanceof IR.Temp)
	    val = env.tempMap.get(((IR.Temp) n).num);
	if (n instanceof IR.Id)
	    val = env.varMap.get(((IR.Id) n).s);

	if (n instanceof IR.Global)
	    val = new StrVal(((IR.Global) n).s);

	if(val == null)
	 throw new IntException("CallTgt '" + n + "' has no value");

	return val;
    }
    
}
