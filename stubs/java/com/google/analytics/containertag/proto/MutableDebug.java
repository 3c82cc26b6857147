package com.google.analytics.containertag.proto;

import com.google.analytics.midtier.proto.containertag.MutableTypeSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tag manager library's debug records: each keeps what is set on it, and
 * DebugEvents serializes the whole tree to bytes. Member names are as the callers spell them.
 */
public final class MutableDebug {
  private MutableDebug() {
  }

  public static final class DebugEvents implements Serializable {
    private final ArrayList<EventInfo> events = new ArrayList<>();

    public static DebugEvents b() {
      return new DebugEvents();
    }

    public DebugEvents a(EventInfo eventInfo) {
      events.add(eventInfo);
      return this;
    }

    public int f() {
      return events.size();
    }

    public DebugEvents n() {
      events.clear();
      return this;
    }

    /**
     * Writes the event list with Java object serialization, so the bytes form a Java object
     * stream, unlike the tag manager library's generated class, which encodes as a protocol
     * buffer. Every record and value reachable from the list must be Serializable: otherwise
     * writeObject throws NotSerializableException, an IOException, which is rethrown here as
     * IllegalStateException.
     */
    public byte[] q_() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(events);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return bytes.toByteArray();
    }
  }

  public static final class EventInfo implements Serializable {
    public enum EventType {
      DATA_LAYER_EVENT, MACRO_REFERENCE
    }

    private EventType eventType;
    private String containerId;
    private String containerVersion;
    private String resourceName;
    private final DataLayerEventEvaluationInfo dataLayerInfo = new DataLayerEventEvaluationInfo();
    private final MacroEvaluationInfo macroInfo = new MacroEvaluationInfo();

    public static EventInfo b() {
      return new EventInfo();
    }

    public EventInfo a(EventType eventType) {
      this.eventType = eventType;
      return this;
    }

    public EventInfo a(String containerId) {
      this.containerId = containerId;
      return this;
    }

    public EventInfo b(String containerVersion) {
      this.containerVersion = containerVersion;
      return this;
    }

    public EventInfo c(String resourceName) {
      this.resourceName = resourceName;
      return this;
    }

    public DataLayerEventEvaluationInfo M() {
      return dataLayerInfo;
    }

    public MacroEvaluationInfo I() {
      return macroInfo;
    }
  }

  public static final class DataLayerEventEvaluationInfo implements Serializable {
    private final ResolvedFunctionCall call = new ResolvedFunctionCall();
    private final RuleEvaluationStepInfo step = new RuleEvaluationStepInfo();

    public ResolvedFunctionCall o() {
      return call;
    }

    public RuleEvaluationStepInfo h() {
      return step;
    }
  }

  public static final class MacroEvaluationInfo implements Serializable {
    private final ResolvedFunctionCall call = new ResolvedFunctionCall();
    private final RuleEvaluationStepInfo step = new RuleEvaluationStepInfo();

    public ResolvedFunctionCall n() {
      return call;
    }

    public RuleEvaluationStepInfo h() {
      return step;
    }
  }

  public static final class RuleEvaluationStepInfo implements Serializable {
    private final ArrayList<ResolvedFunctionCall> calls = new ArrayList<>();
    private final ArrayList<ResolvedRule> rules = new ArrayList<>();

    public RuleEvaluationStepInfo a(ResolvedFunctionCall call) {
      calls.add(call);
      return this;
    }

    /** Adds a new rule record and returns it. */
    public ResolvedRule k() {
      ResolvedRule rule = new ResolvedRule();
      rules.add(rule);
      return rule;
    }
  }

  public static final class ResolvedRule implements Serializable {
    private final ArrayList<ResolvedFunctionCall> n = new ArrayList<>();
    private final ArrayList<ResolvedFunctionCall> s = new ArrayList<>();
    private final ArrayList<ResolvedFunctionCall> d = new ArrayList<>();
    private final ArrayList<ResolvedFunctionCall> i = new ArrayList<>();
    private final ResolvedFunctionCall sCall = new ResolvedFunctionCall();
    private final ResolvedFunctionCall kCall = new ResolvedFunctionCall();
    private MutableTypeSystem.Value result;

    public List<ResolvedFunctionCall> N() {
      return n;
    }

    public List<ResolvedFunctionCall> S() {
      return s;
    }

    public List<ResolvedFunctionCall> D() {
      return d;
    }

    public List<ResolvedFunctionCall> I() {
      return i;
    }

    public ResolvedFunctionCall s() {
      return sCall;
    }

    public ResolvedFunctionCall k() {
      return kCall;
    }

    public ResolvedRule a(MutableTypeSystem.Value result) {
      this.result = result;
      return this;
    }
  }

  public static final class ResolvedFunctionCall implements Serializable {
    private final ArrayList<ResolvedProperty> properties = new ArrayList<>();
    private MutableTypeSystem.Value result;
    private String name;

    public static ResolvedFunctionCall b() {
      return new ResolvedFunctionCall();
    }

    /** Adds a new property record and returns it. */
    public ResolvedProperty k() {
      ResolvedProperty property = new ResolvedProperty();
      properties.add(property);
      return property;
    }

    public ResolvedFunctionCall a(ResolvedProperty property) {
      properties.add(property);
      return this;
    }

    public ResolvedFunctionCall a(MutableTypeSystem.Value result) {
      this.result = result;
      return this;
    }

    public ResolvedFunctionCall a(String name) {
      this.name = name;
      return this;
    }
  }

  public static final class ResolvedProperty implements Serializable {
    private String key;
    private MutableTypeSystem.Value value;

    public static ResolvedProperty b() {
      return new ResolvedProperty();
    }

    public ResolvedProperty a(String key) {
      this.key = key;
      return this;
    }

    public ResolvedProperty a(MutableTypeSystem.Value value) {
      this.value = value;
      return this;
    }
  }
}
