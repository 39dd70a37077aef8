/*
 * Stand-in host: what the host reads from the module's metadata, here one registry file
 * (fca-registry.properties in the module's resources): per entity and operation key the validators
 * and the operation service, each eventual-consistency service name with its class, and the entry
 * fields the host keeps in a column of the module's tables.
 * A class may be written with constructor arguments: Name(arg, arg).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
    private static Properties properties;
    private static final Map<String, Map<String, String[]>> COLUMNS = new ConcurrentHashMap<>();

    private Registry() {
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("fca-registry.properties")) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    /** New instances of the validators registered for the operation, in their order. */
    public static List<Object> validators(String entity, String operationKey) {
        List<Object> validators = new ArrayList<>();
        String names = properties().getProperty(entity + "." + operationKey + ".validators", "");
        for (String name : names.split(";")) {
            if (!name.isBlank()) {
                validators.add(create(name.trim()));
            }
        }
        return validators;
    }

    /** A new instance of the operation service registered for the operation, or null. */
    public static Object service(String entity, String operationKey) {
        String name = properties().getProperty(entity + "." + operationKey + ".service");
        return name == null ? null : create(name.trim());
    }

    /** A new instance of the eventual-consistency service registered under the name, or null. */
    public static Object ecService(String serviceName) {
        String name = properties().getProperty("ec." + serviceName);
        return name == null ? null : create(name.trim());
    }

    /** The entry fields of the entity held in a column of the module's tables: "entrys.field" → {table, column}. */
    public static Map<String, String[]> columns(String entity) {
        return COLUMNS.computeIfAbsent(entity, e -> {
            Map<String, String[]> columns = new LinkedHashMap<>();
            String prefix = "column." + e + ".";
            for (String name : properties().stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    columns.put(name.substring(prefix.length()), properties().getProperty(name).trim().split("\\."));
                }
            }
            return columns;
        });
    }

    /** A new instance of the class, built with the constructor taking as many arguments as given. */
    public static Object create(String spec) {
        String className = spec;
        List<String> args = new ArrayList<>();
        int open = spec.indexOf('(');
        if (open > 0) {
            className = spec.substring(0, open).trim();
            for (String arg : spec.substring(open + 1, spec.lastIndexOf(')')).split(",")) {
                if (!arg.isBlank()) {
                    args.add(arg.trim());
                }
            }
        }
        return create(className, args);
    }

    public static Object create(String className, List<?> args) {
        try {
            Class<?> clazz = Class.forName(className);
            for (Constructor<?> c : clazz.getConstructors()) {
                if (c.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    Class<?>[] types = c.getParameterTypes();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(args.get(i), types[i]);
                    }
                    return c.newInstance(values);
                }
            }
            throw new IllegalArgumentException("no constructor of " + className + " takes " + args.size() + " arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg == null || type.isInstance(arg)) {
            return arg;
        }
        String s = arg.toString();
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(s);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(s);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(s);
        }
        if (type == String.class) {
            return s;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(s)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("cannot pass " + s + " as " + type.getSimpleName());
    }
}
