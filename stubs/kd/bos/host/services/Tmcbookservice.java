/*
 * Stand-in for the cash module's journal service (tmcbookservice). A journal info (JSON) names the
 * source bill and entry, the bank account, currency, amount, direction and dates; booking writes
 * one cas_bankjournal row per journal info not booked yet, on its book date (else its business
 * date, else today), and answers {source bill id: {source entry id: book date}}. A journal that is
 * reconciled ("ischeck") cannot be deleted.
 */
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class Tmcbookservice {
    private static final String JOURNAL = "cas_bankjournal";

    private static DynamicObject booked(Object sourceEntryId, String sourceBillType) {
        for (DynamicObject journal : Store.rows(JOURNAL)) {
            if (Values.same(journal.get("sourcebillentryid"), sourceEntryId) && sourceBillType.equals(journal.getString("sourcebilltype"))) {
                return journal;
            }
        }
        return null;
    }

    /** Journal infos that cannot be booked: no bank account, or no amount. */
    public List<Pair<Long, String>> validateBook(String journalInfos) {
        List<Pair<Long, String>> problems = new ArrayList<>();
        for (Object o : JSON.parseArray(journalInfos)) {
            JSONObject info = (JSONObject) o;
            if (info.get("accountBankId") == null || Values.toLong(info.get("accountBankId")) == 0L) {
                problems.add(Pair.of(info.getLong("sourceBillId"), "journal of entry " + info.get("sourceBillEntryId") + " has no bank account"));
            } else if (info.getBigDecimal("amount") == null || info.getBigDecimal("amount").signum() == 0) {
                problems.add(Pair.of(info.getLong("sourceBillId"), "journal of entry " + info.get("sourceBillEntryId") + " has no amount"));
            }
        }
        return problems;
    }

    public Map<String, Map<String, Object>> bookJournal(String journalInfos) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Object o : JSON.parseArray(journalInfos)) {
            JSONObject info = (JSONObject) o;
            DynamicObject journal = booked(info.get("sourceBillEntryId"), info.getString("sourceBillType"));
            if (journal == null) {
                Date bookDate = info.getDate("bookDate") != null ? info.getDate("bookDate")
                        : info.getDate("bizDate") != null ? info.getDate("bizDate") : new Date();
                journal = new DynamicObject(EntityMetadataCache.getDataEntityType(JOURNAL));
                journal.set("sourcebilltype", info.getString("sourceBillType"));
                journal.set("sourcebillid", info.getLong("sourceBillId"));
                journal.set("sourcebillentryid", info.getLong("sourceBillEntryId"));
                journal.set("sourcebillnumber", info.getString("billNo"));
                journal.set("accountbank", info.getLong("accountBankId"));
                journal.set("currency", info.getLong("currencyId"));
                journal.set("direction", info.getString("direction"));
                journal.set("amount", info.getBigDecimal("amount"));
                journal.set("bookdate", bookDate);
                journal.set("ischeck", false);
                Store.save(journal);
            }
            result.computeIfAbsent(String.valueOf(info.get("sourceBillId")), k -> new HashMap<>())
                    .put(String.valueOf(info.get("sourceBillEntryId")), journal.getDate("bookdate"));
        }
        return result;
    }

    public void book(String journalInfos) {
        bookJournal(journalInfos);
    }

    /** Journals of the entries that cannot be deleted, because they are reconciled. */
    public List<Pair<Long, String>> validateDeleteEntryJournal(String entityName, List<Object> billIds, List<Object> entryIds) {
        List<Pair<Long, String>> problems = new ArrayList<>();
        for (Object entryId : entryIds) {
            DynamicObject journal = booked(entryId, entityName);
            if (journal != null && journal.getBoolean("ischeck")) {
                problems.add(Pair.of(journal.getLong("sourcebillid"), "journal of entry " + entryId + " is reconciled"));
            }
        }
        return problems;
    }

    public void cancelEntryBook(String entityName, List<Object> billIds, List<Object> entryIds) {
        for (Object entryId : entryIds) {
            DynamicObject journal = booked(entryId, entityName);
            if (journal != null) {
                Store.remove(JOURNAL, journal.getPkValue());
            }
        }
    }
}
