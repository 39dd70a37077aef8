/*
 * Stand-in host: the runner, which plays the host for one run. It reads a scenario file (JSON),
 * fills the SQL tables, the store and the lock table (locks held elsewhere) from it, runs what it
 * names (an operation on an entity, an operation service built with arguments, or an upgrade
 * service; or a list of them, in order, each on what the one before left) and prints each result,
 * then the rows of the entities and SQL queries the scenario asks for. See README.md.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mutex.DataMutex;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public final class HostRunner {
    private final PrintStream out;

    public HostRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        String text = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        new HostRunner(new PrintStream(System.out, true, StandardCharsets.UTF_8)).run(text);
    }

    /** Runs one scenario from a clean store and database. */
    public void run(String scenarioText) {
        JSONObject scenario = JSON.parseObject(scenarioText, Feature.OrderedField);
        Store.clear();
        HostDatabase.reset();
        DataMutex.clear();
        fill(scenario);
        Object run = scenario.get("run");
        for (Object each : run instanceof JSONArray ? (JSONArray) run : run == null ? List.of() : List.of(run)) {
            execute((JSONObject) each);
        }
        print(scenario.getJSONObject("print"));
    }

    private void fill(JSONObject scenario) {
        JSONObject sql = scenario.getJSONObject("sql");
        if (sql != null) {
            for (String table : sql.keySet()) {
                for (Object o : sql.getJSONArray(table)) {
                    JSONObject row = (JSONObject) o;
                    StringJoiner cols = new StringJoiner(", ");
                    StringJoiner marks = new StringJoiner(", ");
                    List<Object> params = new ArrayList<>();
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        cols.add(e.getKey());
                        marks.add("?");
                        params.add(e.getValue());
                    }
                    DB.executeBatch(null, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")",
                            List.<Object[]>of(params.toArray()));
                }
            }
        }
        JSONObject store = scenario.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object row : store.getJSONArray(entity)) {
                    Store.save(Json.toBill(entity, (JSONObject) row));
                }
            }
        }
        JSONArray locks = scenario.getJSONArray("locks");
        for (int i = 0; locks != null && i < locks.size(); i++) {
            JSONObject lock = locks.getJSONObject(i);
            DataMutex.require(lock.getString("entity"), lock.getString("id"), lock.getString("group"));
        }
    }

    private void execute(JSONObject run) {
        if (run.containsKey("upgrade")) {
            IUpgradeService upgrade = (IUpgradeService) Registry.create(run.getString("upgrade"), List.of());
            UpgradeResult result = upgrade.afterExecuteSqlWithResult(null, null, null, null);
            out.println("upgrade " + run.getString("upgrade") + ": success=" + result.isSuccess());
            return;
        }
        String key = run.getString("operation");
        String entity = run.getString("entity");
        OperateOption option = OperateOption.create();
        JSONObject variables = run.getJSONObject("variables");
        if (variables != null) {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                Object v = e.getValue();
                option.setVariableValue(e.getKey(), v instanceof String ? (String) v : JSON.toJSONString(v));
            }
        }
        DynamicObject[] bills;
        if (run.containsKey("ids")) {
            bills = Operations.loadBills(entity, run.getJSONArray("ids").toArray());
        } else {
            JSONArray given = run.getJSONArray("bills");
            bills = new DynamicObject[given == null ? 0 : given.size()];
            for (int i = 0; i < bills.length; i++) {
                bills[i] = Json.toBill(entity, given.getJSONObject(i));
            }
        }
        OperationResult result;
        if (run.containsKey("service")) {
            JSONArray args = run.getJSONArray("args");
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) Registry.create(run.getString("service"),
                    args == null ? List.of() : args);
            result = Operations.execute(key, entity, bills, option, service);
        } else {
            result = Operations.execute(key, entity, bills, option);
        }
        printResult(key, entity, result);
    }

    private void printResult(String key, String entity, OperationResult result) {
        out.println("operation " + key + " on " + entity + ": success=" + result.isSuccess());
        List<OperateErrorInfo> infos = new ArrayList<>(result.getAllErrorOrValidateInfo());
        result.getValidateResult().getValidateErrors().forEach(vr -> vr.getAllErrorInfo().stream()
                .filter(i -> !infos.contains(i)).forEach(infos::add));
        infos.addAll(result.getAllErrorInfo());
        for (OperateErrorInfo info : infos) {
            out.println("  " + info.getLevel() + " [" + (info.getBillNo() == null ? "-" : info.getBillNo()) + "] "
                    + info.getMessage());
        }
        out.println("  success ids: " + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            out.println("  message: " + result.getMessage());
        }
    }

    private void print(JSONObject print) {
        if (print == null) {
            return;
        }
        JSONArray entities = print.getJSONArray("entities");
        for (int i = 0; entities != null && i < entities.size(); i++) {
            String entity = entities.getString(i);
            out.println("== " + entity);
            for (DynamicObject row : Store.rows(entity)) {
                out.println(JSON.toJSONString(Json.toPlain(row), SerializerFeature.WriteMapNullValue));
            }
        }
        JSONArray queries = print.getJSONArray("sql");
        for (int i = 0; queries != null && i < queries.size(); i++) {
            String sql = queries.getString(i);
            out.println("== " + sql);
            try (DataSet ds = DB.queryDataSet("print", null, sql)) {
                for (Row row : ds) {
                    out.println(JSON.toJSONString(row.values(), SerializerFeature.WriteMapNullValue));
                }
            }
        }
    }
}
