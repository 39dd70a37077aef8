/*
 * Stand-in host: the bill conversion (BOTP), a plain field copy from source to target bills by a
 * rule row of the store's botp_convertrule:
 * {"number", "name", "source", "target", "enable", "sourceentry": "entrys", "targetentry": "entry",
 *  "fields": [{"from": "entrys.transamt", "to": "entry.e_amount"}, ...]}.
 * "from" reads the source bill, or the source entry under the sourceentry prefix; "$entity" is the
 * source entity's name, "$today" the day of the conversion. A "to" under the targetentry prefix is
 * a field of a target entry, another "a.b" the field b of the one row of the target's entry a.
 * With a targetentry, a source bill gives one target bill with a target entry per chosen source
 * entry; without, each chosen source entry gives one target bill. The targets are not saved; they
 * get their ids, and when a target is saved its source-target links are recorded in botp_billtracker {"sourceentity",
 * "sourceid", "sourceentryid", "targetentity", "targetid", "sbillid", "stableid", "tbillid",
 * "ttableid"}, the table ids from botp_tabledefine.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.tmc.fbp.common.util.DateUtils;

public final class Conversion {
    /** Links of converted targets not saved yet: the host records a link when its target is saved. */
    private static final Map<DynamicObject, List<DynamicObject>> PENDING_LINKS = new WeakHashMap<>();

    private Conversion() {
    }

    /** Called when a bill is saved: the links of a converted target are recorded now. */
    static void onSave(DynamicObject bill) {
        List<DynamicObject> links;
        synchronized (PENDING_LINKS) {
            links = PENDING_LINKS.remove(bill);
        }
        if (links != null) {
            links.forEach(link -> {
                link.set("targetid", bill.getPkValue());
                link.set("tbillid", bill.getPkValue());
                Store.save(link);
            });
        }
    }

    /** The rule of that id or number, else the first enabled rule from source to target. */
    public static DynamicObject findRule(String ruleId, String source, String target) {
        for (DynamicObject rule : Store.rows("botp_convertrule")) {
            boolean named = ruleId != null && (Values.same(rule.getPkValue(), ruleId) || ruleId.equals(rule.getString("number")));
            boolean pair = ruleId == null && source.equals(rule.getString("source")) && target.equals(rule.getString("target"))
                    && !"0".equals(rule.getString("enable"));
            if (named || pair) {
                return rule;
            }
        }
        return null;
    }

    /** Converts the source bills by the rule into bills of the target; entryIds null takes every entry. */
    public static ConvertOperationResult convert(DynamicObject rule, String target, List<DynamicObject> sourceBills,
                                                 Set<Object> entryIds) {
        ConvertOperationResult result = new ConvertOperationResult();
        String sourceEntry = rule.getString("sourceentry");
        String targetEntry = rule.getString("targetentry");
        for (DynamicObject bill : sourceBills) {
            List<DynamicObject> entries = new ArrayList<>();
            if (sourceEntry == null) {
                entries.add(null);
            } else {
                for (DynamicObject entry : bill.getDynamicObjectCollection(sourceEntry)) {
                    if (entryIds == null || entryIds.stream().anyMatch(id -> Values.same(id, entry.getPkValue()))) {
                        entries.add(entry);
                    }
                }
            }
            if (entries.isEmpty()) {
                result.getBillReports().add(new SourceBillReport(rule.getString("number"), bill.getString("billno"),
                        "no entry to convert"));
                continue;
            }
            if (targetEntry != null) {
                DynamicObject targetBill = newTarget(rule, target, bill, null);
                for (DynamicObject entry : entries) {
                    DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(targetEntry));
                    copyFields(rule, bill, entry, row, targetEntry + ".", true);
                    targetBill.getDynamicObjectCollection(targetEntry).add(row);
                }
                finish(bill, entries, targetBill, result);
            } else {
                for (DynamicObject entry : entries) {
                    finish(bill, Collections.singletonList(entry), newTarget(rule, target, bill, entry), result);
                }
            }
            result.getBillReports().add(new SourceBillReport(rule.getString("number"), bill.getString("billno"), null));
        }
        return result;
    }

    private static DynamicObject newTarget(DynamicObject rule, String targetEntity, DynamicObject bill, DynamicObject entry) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
        String targetEntry = rule.getString("targetentry");
        copyFields(rule, bill, entry, target, targetEntry == null ? null : targetEntry + ".", false);
        return target;
    }

    /** Copies the rule's fields whose target is (or, for a header, is not) under the entry prefix. */
    private static void copyFields(DynamicObject rule, DynamicObject bill, DynamicObject entry, DynamicObject target,
                                   String entryPrefix, boolean entryFields) {
        String sourceEntry = rule.getString("sourceentry");
        for (DynamicObject field : rule.getDynamicObjectCollection("fields")) {
            String to = field.getString("to");
            boolean isEntryField = entryPrefix != null && to.startsWith(entryPrefix);
            if (isEntryField != entryFields) {
                continue;
            }
            String from = field.getString("from");
            Object value;
            if ("$entity".equals(from)) {
                value = bill.getDataEntityType().getName();
            } else if ("$today".equals(from)) {
                value = DateUtils.getCurrentDate();
            } else if (sourceEntry != null && from.startsWith(sourceEntry + ".")) {
                value = entry == null ? null : entry.get(from.substring(sourceEntry.length() + 1));
            } else {
                value = bill.get(from);
            }
            if (isEntryField) {
                target.set(to.substring(entryPrefix.length()), value);
            } else if (to.contains(".")) {
                // a field of a second target entry: its one row
                String[] path = to.split("\\.", 2);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(path[0]);
                if (rows.isEmpty()) {
                    rows.add(new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(path[0])));
                }
                rows.get(0).set(path[1], value);
            } else {
                target.set(to, value);
            }
        }
    }

    private static void finish(DynamicObject bill, List<DynamicObject> entries, DynamicObject target,
                               ConvertOperationResult result) {
        Store.assignIds(target);
        String sourceEntity = bill.getDataEntityType().getName();
        String targetEntity = target.getDataEntityType().getName();
        for (DynamicObject entry : entries) {
            DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_billtracker"));
            link.set("sourceentity", sourceEntity);
            link.set("sourceid", Values.plain(bill.getPkValue()));
            link.set("sourceentryid", entry == null ? null : Values.plain(entry.getPkValue()));
            link.set("targetentity", targetEntity);
            link.set("targetid", target.getPkValue());
            link.set("sbillid", Values.plain(bill.getPkValue()));
            link.set("stableid", tableId(sourceEntity));
            link.set("tbillid", target.getPkValue());
            link.set("ttableid", tableId(targetEntity));
            synchronized (PENDING_LINKS) {
                PENDING_LINKS.computeIfAbsent(target, t -> new ArrayList<>()).add(link);
            }
        }
        result.getTargets().add(target);
    }

    /** The host's table id of an entity: botp_tabledefine {"entitynumber", "tableid"}, else 0. */
    public static long tableId(String entity) {
        for (DynamicObject table : Store.rows("botp_tabledefine")) {
            if (entity.equals(table.getString("entitynumber"))) {
                return table.getLong("tableid");
            }
        }
        return 0L;
    }

    /** Links whose other side still exists: targets of the given sources, or sources of the given targets. */
    public static List<DynamicObject> links(String entity, Object[] ids, boolean fromSource) {
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject link : Store.rows("botp_billtracker")) {
            String own = fromSource ? "source" : "target";
            String other = fromSource ? "target" : "source";
            if (entity.equals(link.getString(own + "entity"))
                    && java.util.Arrays.stream(ids).anyMatch(id -> Values.same(id, link.get(own + "id")))
                    && Store.find(link.getString(other + "entity"), link.get(other + "id")) != null) {
                links.add(link);
            }
        }
        return links;
    }
}
