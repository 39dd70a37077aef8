package kd.tmc.fca.testkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostRunner;

/**
 * Runs a scenario through the host runner, as a user does from the command line: a base scenario
 * from the test resources (its store and SQL rows) with the run and print parts given by the test,
 * and any store rows the test adds.
 */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String baseResource, String runAndPrint) {
        return run(baseResource, null, runAndPrint);
    }

    /** The base scenario with the store rows of a second resource added. */
    public static String run(String baseResource, String extraResource, String runAndPrint) {
        JSONObject scenario = resource(baseResource);
        JSONObject given = JSON.parseObject(runAndPrint.replace('\'', '"'), Feature.OrderedField);
        if (extraResource != null) {
            addStore(scenario, resource(extraResource).getJSONObject("store"));
        }
        JSONObject store = given.getJSONObject("store");
        if (store != null) {
            addStore(scenario, store);
            given.remove("store");
        }
        scenario.putAll(given);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HostRunner(new PrintStream(out, true, StandardCharsets.UTF_8)).run(scenario.toJSONString());
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Adds the rows to the base scenario's rows of the same entity. */
    private static void addStore(JSONObject scenario, JSONObject store) {
        JSONObject base = scenario.getJSONObject("store");
        store.forEach((entity, rows) -> {
            if (base.containsKey(entity)) {
                base.getJSONArray(entity).addAll((JSONArray) rows);
            } else {
                base.put(entity, rows);
            }
        });
    }

    private static JSONObject resource(String name) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
