/*
 * Turns macro text such as "${NAME params}" into MacroImpl objects. During construction, init
 * calls each register hook. Each hook stores the descriptor in the base list and maps the
 * descriptor's name to a small producer that builds the matching MacroImpl. Parsing splits the
 * text into a name and a parameter string, looks the name up in that map, and hands the parameters
 * to the producer, which either passes them to the MacroImpl constructor or drops them. The CLR
 * hooks register nothing, so those names are not recognized here.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Pair;
import com.alvero.util.logging.Logger;

import java.util.HashMap;

/**
 * Implementation for agent project.
 */
public final class MacroTypeFactoryYjpAgent extends MacroTypeFactory {
  /**
   * Keyed by Macro.getName() and read by deserialize. put overwrites, so a later descriptor with
   * the same name replaces the earlier producer while the base list keeps both.
   */
  @NotNull
  private final HashMap<String, MacroProducer> myNameToProducer = new HashMap<String, MacroProducer>();

  /**
   * init runs in the constructor body, after myNameToProducer is initialized; if it were called
   * from the base-class constructor, the hooks would find the map still null.
   */
  public MacroTypeFactoryYjpAgent() {
    init();
  }

  /**
   * Never returns null: unparseable or unknown text comes back unchanged, and MacroProcessor then
   * writes it out literally.
   */
  @NotNull
  public Object deserializeOrString(@NotNull String str) {
    final MacroImpl MacroImpl = deserialize(str);
    return MacroImpl != null ? MacroImpl : str;
  }

  /**
   * @param str String like ${NAME param}
   * @return MacroImpl object or null if parsing failed
   */
  @Nullable
  public MacroImpl deserialize(@NotNull String str) {
    // Both failure paths log a warning and return null. For example, "${NAME a b}" looks up "NAME"
    // and passes "a b" to its producer.
    final Pair<String,String> nameParamPair = parseNameAndParameters(str);
    if (nameParamPair == null) {
      return null;
    }
    final MacroProducer producer = myNameToProducer.get(nameParamPair.getValue1NotNull());
    if (producer == null) {
      Logger.warning("Unknown macro name; str=" + str);
      return null;
    }
    // Each shown producer constructs a new object, so repeated occurrences of a macro in a
    // template do not share an instance.
    return producer.create(nameParamPair.getValue2NotNull());
  }

  @Nullable
  public Pair<String, String> parseNameAndParameters(@NotNull String str) {
    // Text coming from MacroProcessor always starts with "${" and ends with "}", so this warning
    // arises only for other callers.
    if (!str.startsWith("${") || !str.endsWith("}")) {
      Logger.warning("Cannot parse; macro=" + str);
      return null;
    }
    // The name ends at the first space, and everything after it up to the closing brace is the
    // parameter string, trimmed. Example: "${NAME  x }" has its first space at index 6, giving
    // name "NAME" and parameters " x ", trimmed to "x".
    final int firstSpaceIndex = str.indexOf(' ');
    final String name;
    final String parameters;
    if (firstSpaceIndex == -1) {
      name = str.substring(2, str.length() - 1);
      // Without a space there are no parameters, so producers receive an empty string, never null.
      parameters = "";
    } else {
      name = str.substring(2, firstSpaceIndex);
      parameters = str.substring(firstSpaceIndex + 1, str.length() - 1).trim();
    }
    return new Pair<String, String>(name, parameters);
  }

  /**
   * Keeps the base list and the name map in step; a hook that skips this leaves the macro both
   * unlisted and unparseable.
   */
  private void registerMacro(@NotNull Macro macro, @NotNull MacroProducer producer) {
    registerMacro(macro);
    myNameToProducer.put(macro.getName(), producer);
  }

  @Override
  protected void registerAllocatedHeapMacro(@NotNull AllocatedHeapMacro macro) {
    // Each producer is an anonymous class bound to one MacroImpl type; this one forwards the
    // parameter text to the constructor.
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new AllocatedHeapMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerAllocatedNonHeapMacro(@NotNull AllocatedNonHeapMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new AllocatedNonHeapMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerClassMacro(@NotNull ClassMacro macro) {
    // This producer ignores the parameter string, so any text after the macro name is accepted and
    // dropped.
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ClassMacroImpl();
      }
    });
  }

  @Override
  protected void registerCpuTimeMacro(@NotNull CpuTimeMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new CpuTimeMacroImpl();
      }
    });
  }

  @Override
  protected void registerCpuUsageMacro(@NotNull CpuUsageMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new CpuUsageMacroImpl();
      }
    });
  }

  @Override
  protected void registerCurrentThreadDumpMacro(@NotNull CurrentThreadDumpMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new CurrentThreadDumpMacroImpl();
      }
    });
  }

  @Override
  protected void registerCurrentThreadNameMacro(@NotNull CurrentThreadNameMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new CurrentThreadNameMacroImpl();
      }
    });
  }

  @Override
  protected void registerDaemonThreadCountMacro(@NotNull DaemonThreadCountMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new DaemonThreadCountMacroImpl();
      }
    });
  }

  @Override
  protected void registerDateTimeMacro(@NotNull DateTimeMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        // DateTimeMacroImpl receives the trimmed parameter text, which may be empty.
        return new DateTimeMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerGcTimeMacro(@NotNull GcTimeMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new GcTimeMacroImpl();
      }
    });
  }

  @Override
  protected void registerLoadedClassCountMacro(@NotNull LoadedClassCountMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new LoadedClassCountMacroImpl();
      }
    });
  }

  @Override
  protected void registerMethodNameMacro(@NotNull MethodNameMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new MethodNameMacroImpl();
      }
    });
  }

  @Override
  protected void registerMethodSignatureMacro(@NotNull MethodSignatureMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new MethodSignatureMacroImpl();
      }
    });
  }

  @Override
  protected void registerParameterTypesMacro(@NotNull ParameterTypesMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ParameterTypesMacroImpl();
      }
    });
  }

  @Override
  protected void registerParamsMacro(@NotNull ParamsMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ParamsMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerReturnValueMacro(@NotNull ReturnValueMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ReturnValueMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerThisMacro(@NotNull ThisMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ThisMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerProcessMemoryMacro(@NotNull ProcessMemoryMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ProcessMemoryMacroImpl();
      }
    });
  }

  @Override
  protected void registerThreadCountMacro(@NotNull ThreadCountMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ThreadCountMacroImpl();
      }
    });
  }

  @Override
  protected void registerThreadDumpMacro(@NotNull ThreadDumpMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ThreadDumpMacroImpl();
      }
    });
  }

  @Override
  protected void registerUptimeMacro(@NotNull UptimeMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new UptimeMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerThrownExceptionMacro(@NotNull ThrownExceptionMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new ThrownExceptionMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerUsedHeapByPoolMacro(@NotNull UsedHeapByPoolMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new UsedHeapByPoolMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerUsedHeapMacro(@NotNull UsedHeapMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new UsedHeapMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerUsedNonHeapByPoolMacro(@NotNull UsedNonHeapByPoolMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new UsedNonHeapByPoolMacroImpl(parameters);
      }
    });
  }

  @Override
  protected void registerUsedNonHeapMacro(@NotNull UsedNonHeapMacro macro) {
    registerMacro(macro, new MacroProducer() {
      public MacroImpl create(@NotNull String parameters) {
        return new UsedNonHeapMacroImpl(parameters);
      }
    });
  }

  /**
   * With no entry in the map or in the base list, a CLR macro in a template is not recognized, and
   * deserializeOrString returns its raw text.
   */
  @Override
  protected void registerClrUsedHeapByGenerationMacro(@NotNull ClrUsedHeapByGenerationMacro macro) {
    // CLR macros are not registered by this factory
  }

  @Override
  protected void registerClrUsedHeapMacro(@NotNull ClrUsedHeapMacro macro) {
    // CLR macros are not registered by this factory
  }

  /**
   * Called once per parsed macro occurrence; deserialize returns its result without a null check.
   */
  private interface MacroProducer {
    @NotNull
    MacroImpl create(@NotNull String parameters);
  }
}
