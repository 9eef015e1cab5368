/*
 * Reflection helpers. findMethod looks up a declared method by name and parameter types, starting
 * at a class and walking up through its superclasses. MethodInvoker collects argument types and
 * values in call order, then invoke resolves the method through findMethod and calls it. Failures,
 * including checked reflection exceptions, are rethrown unchanged through sneakyThrow, without
 * being wrapped or declared.
 */
package com.admarvel.android.util.reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {

    /**
     * getDeclaredMethod also sees private methods, so private methods on superclasses are found;
     * the most specific class that declares a match wins. A null class, or running out of
     * superclasses, throws NoSuchMethodException.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... types) {
        while (cls != null) {
            try {
                return cls.getDeclaredMethod(methodName, types);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        throw sneakyThrow(new NoSuchMethodException());
    }

    public static class MethodInvoker {
        private final Object target;
        private boolean accessible;
        private final String methodName;
        private List<Class<?>> paramTypes;
        private List<Object> args;
        private Class<?> targetClass;
        private boolean isStatic;

        public MethodInvoker(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
            paramTypes = new ArrayList<Class<?>>();
            args = new ArrayList<Object>();
            targetClass = target != null ? target.getClass() : null;
        }

        public MethodInvoker setTargetClass(Class<?> targetClass) {
            // After this call, invoke passes a null receiver, so the method must be static.
            this.isStatic = true;
            this.targetClass = targetClass;
            return this;
        }

        /**
         * Arguments must be added in the method's parameter order. The lookup uses the declared
         * type, not the argument's runtime type, so the declared type must match the parameter
         * exactly.
         */
        public <T> MethodInvoker addArgument(Class<T> type, T arg) {
            paramTypes.add(type);
            args.add(arg);
            return this;
        }

        public Object invoke() {
            try {
                Class<?>[] typesArray = new Class<?>[paramTypes.size()];
                typesArray = paramTypes.toArray(typesArray);
                Method method = findMethod(targetClass, methodName, typesArray);
                if (accessible) {
                    method.setAccessible(true);
                }
                Object[] argsArray = args.toArray();
                return isStatic ? method.invoke(null, argsArray) : method.invoke(target, argsArray);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
