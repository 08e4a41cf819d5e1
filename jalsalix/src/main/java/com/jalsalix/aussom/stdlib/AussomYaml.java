/*
 * Converts between YAML text and Aussom values in both directions using SnakeYAML. The parse
 * methods load text through a SafeConstructor-backed loader and turn the resulting Java objects
 * into Aussom types with mapAussomType, recursing into lists and maps. The dump methods go the
 * other way: mapJavaValue turns Aussom values into plain Java objects, and a dumper configured by
 * buildOptions writes them. Every method builds a fresh Yaml instance per call, so no parser or
 * dumper state is shared between calls. Library runtime errors are rewrapped as aussomException,
 * prefixed with the calling method's name.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.Util;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.stdlib.ADate;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AussomYaml {

    /**
     * This method will parse the first yaml document in data.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType parse(Environment env, ArrayList<AussomType> args) throws aussomException {
        String data = ((AussomString) args.get(0)).getValue();
        // SafeConstructor limits construction to the standard YAML types (maps, lists, scalars,
        // timestamps, binary), so a document cannot name arbitrary Java classes, and mapAussomType
        // only has to handle those shapes.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            // An empty input yields a null root, which comes back as AussomNull.
            Object root = yaml.load(data);
            return mapAussomType(env, root);
        } catch (RuntimeException e) {
            // SnakeYAML reports syntax problems as unchecked exceptions, so catching
            // RuntimeException turns them into script-level errors.
            throw new aussomException("yaml.parse(): " + e.getMessage());
        }
    }

    /**
     * This method will return a list of all yaml documents parsed.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType parseAll(Environment env, ArrayList<AussomType> args) throws aussomException {
        String data = ((AussomString) args.get(0)).getValue();
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        AussomList out = new AussomList();
        try {
            // loadAll parses lazily, so a bad later document throws during this loop, inside the
            // try, and the documents already converted are discarded along with out.
            for (Object doc : yaml.loadAll(data)) {
                out.add(mapAussomType(env, doc));
            }
            return out;
        } catch (RuntimeException e) {
            throw new aussomException("yaml.parseAll(): " + e.getMessage());
        }
    }

    /**
     * Parse the contents of a file.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType parseFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String fileName = ((AussomString) args.get(0)).getValue();
        String data;
        try {
            // The whole file is read into memory before parsing starts.
            data = Util.read(fileName);
        } catch (IOException e) {
            throw new aussomException("yaml.parseFile(): Failed to read file '" + fileName + "': " + e.getMessage());
        }

        ArrayList<AussomType> fargs = new ArrayList<AussomType>();
        fargs.add(new AussomString(data));
        // Delegating to parse means YAML errors from a file carry the yaml.parse() prefix, while
        // only read failures use yaml.parseFile().
        return parse(env, fargs);
    }

    /**
     * This method will dump a yaml object to a string.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType dump(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType val = args.get(0);
        // The options argument is optional; a second argument that is not a map is ignored rather
        // than rejected, and dumping then uses the defaults from buildOptions.
        AussomMap opts = (args.size() > 1 && args.get(1) instanceof AussomMap) ? (AussomMap) args.get(1) : null;

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            Object javaValue = mapJavaValue(val);
            return new AussomString(yaml.dump(javaValue));
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dump(): " + e.getMessage());
        }
    }

    /**
     * This method will dump a list object to a multiple yaml document string.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType dumpAll(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Each element of the list is converted on its own and becomes a separate YAML document.
        AussomList docs = (AussomList) args.get(0);
        AussomMap opts = (args.size() > 1 && args.get(1) instanceof AussomMap) ? (AussomMap) args.get(1) : null;

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            List<Object> javaDocs = new ArrayList<Object>();
            for (AussomType doc : docs.getValue()) {
                javaDocs.add(mapJavaValue(doc));
            }
            // All documents are converted before dumping starts, so a conversion error produces no
            // partial output.
            Iterator<Object> it = javaDocs.iterator();
            return new AussomString(yaml.dumpAll(it));
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dumpAll(): " + e.getMessage());
        }
    }

    /**
     * This method will dump a yaml object to a file.
     * @param env
     * @param args
     * @return
     * @throws aussomException
     */
    public AussomType dumpFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType val = args.get(0);
        String fileName = ((AussomString) args.get(1)).getValue();
        AussomMap opts = (args.size() > 2 && args.get(2) instanceof AussomMap) ? (AussomMap) args.get(2) : null;

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            Object javaValue = mapJavaValue(val);
            String text = yaml.dump(javaValue);
            // The text is fully built before the file is touched, so a conversion or dump error
            // leaves the file unchanged.
            Util.write(fileName, text, false);
        } catch (IOException e) {
            throw new aussomException("yaml.dumpFile(): Failed to write file '" + fileName + "': " + e.getMessage());
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dumpFile(): " + e.getMessage());
        }

        // Returns the object the method was called on when the environment has one, otherwise
        // AussomNull.
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Build DumperOptions from an optional options map.
     * @param opts
     * @return
     * @throws aussomException
     */
    private DumperOptions buildOptions(AussomMap opts) throws aussomException {
        DumperOptions o = new DumperOptions();
        // Block style is set before the options are read, so nested maps and lists are written one
        // entry per indented line unless the 'flow' option overrides it.
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (opts == null) {
            return o;
        }

        // Entries are applied in the map's iteration order, and the first unknown key or wrong
        // value type aborts with an aussomException, so no partly configured options are returned.
        for (Map.Entry<String, AussomType> e : opts.getValue().entrySet()) {
            String key = e.getKey();
            AussomType v = e.getValue();
            switch (key) {
                case "indent":
                    if (!(v instanceof AussomInt)) {
                        throw new aussomException("yaml options 'indent' must be int.");
                    }
                    // The long is narrowed to int, so values outside int range wrap, e.g.
                    // 4294967298 becomes 2. SnakeYAML accepts 1 to 10.
                    try {
                        o.setIndent((int) ((AussomInt) v).getValue());
                    } catch (RuntimeException ex) {
                        // SnakeYAML throws for an indent outside its accepted range, for example 0
                        // or 11, and that message is rewrapped here.
                        throw new aussomException("yaml options 'indent': " + ex.getMessage());
                    }
                    break;
                case "width":
                    if (!(v instanceof AussomInt)) {
                        throw new aussomException("yaml options 'width' must be int.");
                    }
                    // Width is narrowed the same way as indent but is not range-checked here, so
                    // whatever int results goes straight to DumperOptions.
                    o.setWidth((int) ((AussomInt) v).getValue());
                    break;
                case "flow":
                    if (!(v instanceof AussomString)) {
                        throw new aussomException("yaml options 'flow' must be string.");
                    }
                    // Lower-casing makes the match case-insensitive, so 'Flow' and 'FLOW' both
                    // select flow style.
                    String flow = ((AussomString) v).getValue().toLowerCase();
                    switch (flow) {
                        case "block":
                            o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                            break;
                        case "flow":
                            o.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
                            break;
                        case "auto":
                            o.setDefaultFlowStyle(DumperOptions.FlowStyle.AUTO);
                            break;
                        default:
                            throw new aussomException("yaml options 'flow' must be 'block', 'flow', or 'auto'.");
                    }
                    break;
                case "prettyFlow":
                    if (!(v instanceof AussomBool)) {
                        throw new aussomException("yaml options 'prettyFlow' must be bool.");
                    }
                    o.setPrettyFlow(((AussomBool) v).getValue());
                    break;
                case "explicitStart":
                    if (!(v instanceof AussomBool)) {
                        throw new aussomException("yaml options 'explicitStart' must be bool.");
                    }
                    o.setExplicitStart(((AussomBool) v).getValue());
                    break;
                case "allowUnicode":
                    if (!(v instanceof AussomBool)) {
                        throw new aussomException("yaml options 'allowUnicode' must be bool.");
                    }
                    o.setAllowUnicode(((AussomBool) v).getValue());
                    break;
                default:
                    // Keys are matched case-sensitively, so 'Indent' is rejected here.
                    throw new aussomException("yaml: Unknown option key '" + key + "'.");
            }
        }

        return o;
    }

    /**
     * Convert arbitrary Java object into an AussomType.
     * @param env
     * @param obj
     * @return
     * @throws aussomException
     */
    @SuppressWarnings("unchecked")
    private AussomType mapAussomType(Environment env, Object obj) throws aussomException {
        if (obj == null) {
            return new AussomNull();
        } else if (obj instanceof Boolean) {
            return new AussomBool((Boolean) obj);
        } else if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte) {
            // All fixed-width integer types widen to long without loss.
            return new AussomInt(((Number) obj).longValue());
        } else if (obj instanceof BigInteger) {
            // BigInteger.longValue keeps only the low 64 bits, so an integer beyond the long range
            // does not keep its value.
            return new AussomInt(((BigInteger) obj).longValue());
        } else if (obj instanceof Double || obj instanceof Float) {
            return new AussomDouble(((Number) obj).doubleValue());
        } else if (obj instanceof BigDecimal) {
            // BigDecimal is reduced to the nearest double, so any precision beyond a double is
            // lost.
            return new AussomDouble(((BigDecimal) obj).doubleValue());
        } else if (obj instanceof String) {
            return new AussomString((String) obj);
        } else if (obj instanceof byte[]) {
            // Binary data becomes an instance of the script's Buffer class, created with no
            // constructor arguments, whose extern ABuffer is then given the bytes.
            AussomObject co = (AussomObject) env.getClassByName("Buffer").instantiate(env, false, new AussomList());
            ((ABuffer) co.getExternObject()).setBuffer((byte[]) obj);
            return co;
        } else if (obj instanceof java.util.Date) {
            // Timestamps become a script Date object whose time is set from the epoch milliseconds
            // of the java.util.Date.
            AussomObject co = (AussomObject) env.getClassByName("Date").instantiate(env, false, new AussomList());
            ((ADate) co.getExternObject()).setTime(((java.util.Date) obj).getTime());
            return co;
        } else if (obj instanceof List) {
            AussomList out = new AussomList();
            for (Object e : (List) obj) {
                out.add(mapAussomType(env, e));
            }
            return out;
        } else if (obj instanceof Map) {
            AussomMap out = new AussomMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                // Keys of any type are turned into strings; for example, a YAML key 1 becomes "1"
                // and a null key becomes "null".
                out.put(String.valueOf(e.getKey()), mapAussomType(env, e.getValue()));
            }
            return out;
        } else {
            // Any other object, such as a Set built from a !!set node, is stored as its toString
            // text.
            return new AussomString(String.valueOf(obj));
        }
    }

    /**
     * This method will convert an Aussom value into a Java object for dumping.
     * Map items are written in key sort order.
     * @param val
     * @return
     * @throws aussomException
     */
    private Object mapJavaValue(AussomType val) throws aussomException {
        // A Java null and an Aussom value of null type both dump as YAML null.
        if (val == null || val.getType() == cType.cNull) {
            return null;
        } else if (val instanceof AussomBool) {
            return ((AussomBool) val).getValue();
        } else if (val instanceof AussomInt) {
            long n = ((AussomInt) val).getValue();
            // Values that fit in an int are passed as Integer and larger ones stay Long; for
            // example, 42 becomes Integer 42 while 3000000000 stays a Long, and both are written
            // as plain YAML integers.
            if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
                return (int) n;
            }
            return n;
        } else if (val instanceof AussomDouble) {
            return ((AussomDouble) val).getValue();
        } else if (val instanceof AussomString) {
            return ((AussomString) val).getValue();
        } else if (val instanceof AussomList) {
            List<Object> out = new ArrayList<Object>();
            for (AussomType e : ((AussomList) val).getValue()) {
                out.add(mapJavaValue(e));
            }
            return out;
        } else if (val instanceof AussomMap) {
            // Copying into a TreeMap sorts the keys in natural String order, and the LinkedHashMap
            // keeps that order for the dumper; for example, keys b, a, C come out as C, a, b
            // because uppercase letters sort first.
            TreeMap<String, AussomType> sorted = new TreeMap<String, AussomType>(((AussomMap) val).getValue());
            LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, AussomType> e : sorted.entrySet()) {
                out.put(e.getKey(), mapJavaValue(e.getValue()));
            }
            return out;
        } else if (val instanceof AussomObject) {
            AussomObject ao = (AussomObject) val;
            // Date and Buffer objects turn back into java.util.Date and byte[], which SnakeYAML
            // writes as a timestamp and a !!binary scalar, so parse restores them as Date and
            // Buffer.
            if (ao.getClassDef().instanceOf("Date")) {
                return new java.util.Date(((ADate) ao.getExternObject()).getTime());
            } else if (ao.getClassDef().instanceOf("Buffer")) {
                return ((ABuffer) ao.getExternObject()).getBuffer();
            }
            // Other objects, and any Aussom type not matched above, are dumped as their value
            // string.
            return val.getValueString();
        } else {
            return val.getValueString();
        }
    }
}
