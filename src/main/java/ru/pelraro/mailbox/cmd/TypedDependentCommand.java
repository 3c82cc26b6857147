/*
 * Runs the given main commands and, when one whose class matches the type argument T finishes with
 * status OK and was not cancelled, queues the dependent commands behind it. T is found at runtime
 * by walking the subclass's generic superclass chain, so a concrete subclass has to bind T to a
 * class. Status is filtered the same way: only children of type T pass their status up to this
 * command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class TypedDependentCommand<T> extends ServerCommand {
    private Command[] mDependentCommands;

    public TypedDependentCommand(Context context, MailboxContext mailboxContext, Command... mainCommand) {
        super(context, mailboxContext);
        for (Command command : mainCommand) {
            addCommand(command);
        }
    }

    public void addDependentCommand(Command... dependentCommand) {
        // Replaces any earlier array rather than appending, so only the last call's commands are
        // queued.
        mDependentCommands = dependentCommand;
    }

    @Override
    protected void onExecuteCommand(Command command) {
        super.onExecuteCommand(command);
        // Each child is checked after the superclass has handled it; children not of type T,
        // cancelled ones and non-OK requests add nothing.
        if (mDependentCommands != null && isAssignableFrom(command.getClass())) {
            if (command instanceof ServerRequest) {
                if (!command.isCancelled()) {
                    ServerRequest request = ((ServerRequest) command);
                    if (request.getStatus() == ServerRequest.Status.OK) {
                        for (Command dependentCommand : mDependentCommands) {
                            addCommand(dependentCommand);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSetStatusFromExecutedCommand(ServerRequest serverCmd) {
        if (isAssignableFrom(serverCmd.getClass())) {
            super.onSetStatusFromExecutedCommand(serverCmd);
        }
    }

    private boolean isAssignableFrom(Class<?> clazz) {
        // Recomputed on every call; for class Sync extends
        // TypedDependentCommand<FolderListRequest> this yields FolderListRequest, which any
        // subclass of it also matches.
        Class<?> commandClass = getTypeArguments(TypedDependentCommand.class, getClass()).get(0);
        return commandClass.isAssignableFrom(clazz);
    }

    /**
     * Reduces a Type to its raw Class: parameterized types to their raw type, generic arrays to
     * the class of an empty array of the component, and type variables or wildcards to null.
     */
    private static Class<?> getClass(Type type) {
        Class<?> result;
        if (type instanceof Class) {
            result = (Class<?>) type;
        }
        else if (type instanceof ParameterizedType) {
            result = getClass(((ParameterizedType) type).getRawType());
        }
        else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            Class<?> componentClass = getClass(componentType);
            if (componentClass != null) {
                result = Array.newInstance(componentClass, 0).getClass();
            } else {
                return null;
            }
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Climbs from childClass to baseClass recording each type variable's binding, then resolves
     * baseClass's parameters through them; for class A<U> extends TypedDependentCommand<U> and
     * class B extends A<FolderListRequest>, U maps to FolderListRequest at A, T maps to U at the
     * base, and T then resolves through U to FolderListRequest.
     */
    public static <T> List<Class<?>> getTypeArguments(Class<T> baseClass, Class<? extends T> childClass) {
        Map<Type, Type> resolvedTypes = new HashMap<>();
        Type type = childClass;

        while (!getClass(type).equals(baseClass)) {
            if (type instanceof Class) {
                type = ((Class<?>) type).getGenericSuperclass();
            }
            else {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Class<?> rawType = (Class<?>) parameterizedType.getRawType();
                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                TypeVariable<?>[] typeParameters = rawType.getTypeParameters();

                for (int i = 0; i < actualTypeArguments.length; i++) {
                    resolvedTypes.put(typeParameters[i], actualTypeArguments[i]);
                }

                // At the base class type stays the parameterized base, so the loop check ends the
                // walk with its arguments still readable.
                if (!rawType.equals(baseClass)) {
                    type = rawType.getGenericSuperclass();
                }
            }
        }

        Type[] actualTypeArguments;
        if (type instanceof Class) {
            // Reached when the base is met as a raw class; its own type variables have no binding
            // and come back as null.
            actualTypeArguments = ((Class<?>)type).getTypeParameters();
        }
        else {
            actualTypeArguments = ((ParameterizedType)type).getActualTypeArguments();
        }

        List<Class<?>> typeArgumentsAsClasses = new ArrayList<>();

        for (Type baseType : actualTypeArguments) {
            // Follows chains of bindings, such as T to U to a class, until a type with no further
            // binding is reached.
            while (resolvedTypes.containsKey(baseType)) {
                baseType = resolvedTypes.get(baseType);
            }

            typeArgumentsAsClasses.add(getClass(baseType));
        }

        return typeArgumentsAsClasses;
    }
}
