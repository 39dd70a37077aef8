/*
 * Stand-in for the host platform's call of another module's service by name: the service is the
 * small working replacement of that name (its first letter upper case) in kd.bos.host.services,
 * and the method is called with the arguments given.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        try {
            Class<?> service = Class.forName("kd.bos.host.services."
                    + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1));
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + cloudId + "/" + appId + "/" + serviceName + " is not available", e);
        }
    }
}
