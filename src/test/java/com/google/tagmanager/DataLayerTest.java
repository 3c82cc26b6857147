/*
 * Checks that values pushed into a DataLayer are read back by dotted key, and that CustomVarMacro
 * resolves a named key from that layer, falling back to its default value when the key has no
 * value.
 */
package com.google.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DataLayerTest {

    @Test
    public void pushedValuesAreReadBackAndEvaluatedByTheMacro() {
        DataLayer dataLayer = new DataLayer();
        dataLayer.push(DataLayer.mapOf("user.name", "ann", "screen", "inbox"));
        // The assertions below expect user.name from the first push and user.id from this one to
        // both be readable by path.
        dataLayer.push("user", DataLayer.mapOf("id", 7));
        assertEquals("ann", dataLayer.get("user.name"));
        assertEquals(7, dataLayer.get("user.id"));
        // screen holds a plain string, so a path into it is expected to give null rather than
        // throw.
        assertNull(dataLayer.get("screen.name"));

        CustomVarMacro macro = new CustomVarMacro(dataLayer);
        Map<String, TypeSystem.Value> params = new HashMap<String, TypeSystem.Value>();
        params.put(CustomVarMacro.getNameString(), new TypeSystem.Value("user.name"));
        assertEquals("ann", macro.evaluate(params).getValue());
        // user.mail was never pushed, so the macro answers with the default value set on the next
        // line.
        params.put(CustomVarMacro.getNameString(), new TypeSystem.Value("user.mail"));
        params.put(CustomVarMacro.getDefaultValueString(), new TypeSystem.Value("none"));
        assertEquals("none", macro.evaluate(params).getValue());
    }
}
