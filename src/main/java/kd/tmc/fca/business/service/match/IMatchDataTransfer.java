/*
 * Supplies the match service with bills and their rules, the entry key, per-rule-entry filter
 * strings and the bill entity type.
 */
package kd.tmc.fca.business.service.match;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.tmc.fca.business.service.match.bean.MatchBean;

public interface IMatchDataTransfer {

    List<MatchBean> buildMatchBean();

    String getNumber();

    String getEntryKey();

    Map<Object, String> getFilterStringMap();

    BillEntityType getBillEntityType();

}
