/*
 * Looks up the platform's dalvik.system.CloseGuard class by reflection and keeps its get, open and
 * warnIfOpen methods, or three nulls when the lookup fails. The Factory does the lookup. open
 * creates a guard, opens it with the closer name and returns it, or returns null. The caller keeps
 * that guard and later passes it to warnIfOpen, which reports whether the warning call went
 * through.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.lang.reflect.Method;

public final class CloseGuardReflection {
    public static final Factory FACTORY = new Factory((DefaultConstructorMarker) null);
    public final Method getMethod;
    public final Method openMethod;
    public final Method warnIfOpenMethod;

    public CloseGuardReflection(Method method, Method method2, Method method3) {
        this.getMethod = method;
        this.openMethod = method2;
        this.warnIfOpenMethod = method3;
    }

    public final Object open(String closer) {
        Intrinsics.checkNotNullParameter(closer, "closer");
        // Only getMethod is tested, because create sets all three methods together, so a non-null
        // getMethod means openMethod is also set.
        if (this.getMethod == null) {
            return null;
        }
        try {
            // CloseGuard.get is static, so it is invoked with a null receiver.
            Object guard = this.getMethod.invoke((Object) null, new Object[0]);
            Method method = this.openMethod;
            Intrinsics.checkNotNull(method);
            method.invoke(guard, new Object[]{closer});
            return guard;
        } catch (Exception unused) {
            return null;
        }
    }

    public final boolean warnIfOpen(Object closeGuard) {
        // A null guard comes from a failed or unsupported open, so there is nothing to warn about.
        if (closeGuard == null) {
            return false;
        }
        try {
            Method method = this.warnIfOpenMethod;
            Intrinsics.checkNotNull(method);
            method.invoke(closeGuard, new Object[0]);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static final class Factory {
        public Factory() {
        }

        /**
         * The marker argument is ignored and construction delegates to the no-argument
         * constructor.
         */
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final CloseGuardReflection create() {
            Method getMethod;
            Method openMethod;
            Method warnIfOpenMethod;
            try {
                Class<?> cls = Class.forName("dalvik.system.CloseGuard");
                getMethod = cls.getMethod("get", new Class[0]);
                openMethod = cls.getMethod("open", new Class[]{String.class});
                warnIfOpenMethod = cls.getMethod("warnIfOpen", new Class[0]);
            } catch (Exception unused) {
                getMethod = null;
                openMethod = null;
                warnIfOpenMethod = null;
            }
            return new CloseGuardReflection(getMethod, openMethod, warnIfOpenMethod);
        }
    }
}
