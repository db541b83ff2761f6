package me.zalrador.metronome;

import android.content.Context;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.session.MediaController;
import android.os.Binder;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for media sessions: the phone's media session service, which Robolectric fakes
 * with sessions that no controller reaches. Here a session's controller hands its transport calls
 * (play, stop, sendCustomAction ...) to the session's callback, answers with what the session set
 * last, and tells its callbacks of each change, all in this process.
 */
public final class SystemMediaSessions implements InvocationHandler {
    private final String packageName;
    private final String tag;
    private final ISessionCallback session;
    private final List<ISessionControllerCallback> controllers = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Binder binder = new Binder();
    private final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{android.media.session.ISession.class, ISessionController.class}, this);

    /**
     * Robolectric's own MediaController reads nothing from the session: this shadow, named in
     * robolectric.properties, lets the framework's real one run.
     */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    private SystemMediaSessions(String packageName, ISessionCallback session, String tag) {
        this.packageName = packageName;
        this.session = session;
        this.tag = tag;
        binder.attachInterface((ISessionController) proxy, ISessionController.class.getName());
    }

    /** Puts this media session service in place of Robolectric's; call before a session is made. */
    public static void install(Context context) {
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager.class), "mService",
                Proxy.newProxyInstance(SystemMediaSessions.class.getClassLoader(),
                        new Class<?>[]{ISessionManager.class}, (manager, method, args) ->
                                method.getName().equals("createSession")
                                        ? new SystemMediaSessions((String) args[0], (ISessionCallback) args[1], (String) args[2]).proxy
                                        : defaultValue(method)));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Exception {
        String name = method.getName();
        switch (name) {
            case "asBinder":
                return binder;
            case "getController":
                return proxy;
            case "getPackageName":
                return packageName;
            case "getTag":
                return tag;
            case "registerCallback":
                controllers.add((ISessionControllerCallback) args[1]);
                return null;
            case "unregisterCallback":
                controllers.remove(args[0]);
                return null;
            case "destroySession":
                for (ISessionControllerCallback controller : new ArrayList<>(controllers)) {
                    controller.onSessionDestroyed();
                }
                return null;
        }
        if (name.startsWith("set") && args != null) {
            // setPlaybackState(state) is told to each controller as onPlaybackStateChanged(state)
            values.put(name.substring(3), args[0]);
            for (ISessionControllerCallback controller : new ArrayList<>(controllers)) {
                call(controller, "on" + name.substring(3) + "Changed", args[0]);
            }
            return null;
        }
        if (name.startsWith("get") || args == null) {
            Object value = values.get(name.substring(3));
            return method.getReturnType().isInstance(value) ? value : defaultValue(method);
        }
        // a transport call from a controller: play(pkg) goes to the session as onPlay(pkg, pid, uid)
        String callback = name.startsWith("send") ? name.substring(4) : name;
        Object[] sessionArgs = new Object[args.length + 2];
        sessionArgs[0] = args[0];
        sessionArgs[1] = android.os.Process.myPid();
        sessionArgs[2] = android.os.Process.myUid();
        System.arraycopy(args, 1, sessionArgs, 3, args.length - 1);
        call(session, "on" + Character.toUpperCase(callback.charAt(0)) + callback.substring(1), sessionArgs);
        return defaultValue(method);
    }

    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.invoke(target, args);
                return;
            }
        }
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : (Object) 0f;
    }
}
