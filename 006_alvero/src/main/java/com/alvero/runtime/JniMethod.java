/*
 * Supplies the agent-side lookup and invocation steps that the method base class declares,
 * forwarding each one to AgentNatives. Calls are split into object-returning methods and methods
 * returning a primitive or void; the latter come back as a long and carry the return type's
 * signature character so the native side knows which kind to call.
 */
package com.alvero.runtime;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.JniMethodBase;

@SuppressWarnings({"JniMissingFunction"})
public class JniMethod extends JniMethodBase {

  // Builds the method from Java parameter types, leaving the base class to work out the signature.
  public JniMethod(@NotNull Class<?> declaringClass, @NotNull String shortName, @NotNull Class<?>... parameterTypes)
      throws Exception {
    super(declaringClass, shortName, parameterTypes);
  }

  // Takes a ready JNI signature and an explicit static flag instead of parameter types.
  public JniMethod(@NotNull Class<?> declaringClass, @NotNull String shortName, @NotNull String signature,
      boolean isStatic) throws Exception {
    super(declaringClass, shortName, signature, isStatic);
  }

  @Override
  protected long getMethodIdImpl(@NotNull Class<?> declaringClass, @NotNull String shortName,
      @NotNull String signature, boolean isStatic) throws Throwable {
    return AgentNatives.getMethodId(declaringClass, shortName, signature, isStatic);
  }


  // Arguments come in two arrays, boxed wrappers and optional raw primitives, with an offset
  // passed along untouched.
  @Override
  protected Object callObjectMethodImpl(@Nullable Class<?> declaringClass, @Nullable Object self, long methodID,
      long offsetInLocalCallArguments, @NotNull Object[] wrappers, @Nullable long[] primitives) throws Exception {
    return AgentNatives.callObjectMethod(declaringClass, self, methodID, offsetInLocalCallArguments,
        wrappers, primitives);
  }

  @Override
  protected long callPrimOrVoidMethodImpl(@Nullable Class<?> declaringClass, @Nullable Object self, long methodID,
      long offsetInLocalCallArguments, int returnTypeSigChar, @NotNull Object[] wrappers, @Nullable long[] primitives)
      throws Exception {
    return AgentNatives.callPrimOrVoidMethod(declaringClass, self, methodID, offsetInLocalCallArguments,
        returnTypeSigChar, wrappers, primitives);
  }
}
