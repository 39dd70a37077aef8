/*
 * Recomputes a transfer-apply bill's header totals from its entry rows when it is saved, fills
 * each entry's linked inner account, then tries to match an account group for bills that came from
 * a source bill. The field orgInnerAccountMap is shared state: process fills it once for the whole
 * batch, and fullInnerAccount reads it. fullInnerAccount runs once before matching and again after
 * it. The second run is needed because matching can change the bill's parentorg, and parentorg is
 * part of the lookup key.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.business.service.match.impl.MatchRuleServiceImpl;
import kd.tmc.fca.business.service.match.transfer.DetailMatchDataTransfer;
import kd.tmc.fca.common.helper.TransBillHelper;

public class ApplyTransBillSaveService extends AbstractTmcBizOppService{

	private static final Log logger = LogFactory.getLog(ApplyTransBillSaveService.class);

    /**
     * Outer key is the "parentorgId_companyId" string built in fullInnerAccount; inner key is the
     * subaccount pk. The field is null until process sees at least one entry that has a subacct.
     */
    private Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

	    // Gathers entries with a subacct from every bill, so inner accounts are fetched in one
	    // batch call instead of one call per bill.
	    List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
	    if(!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream()
                    .map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }

		for(DynamicObject applyTransBill : dataEntities) {
			// 设置转账金额
			DynamicObjectCollection entityList = applyTransBill.getDynamicObjectCollection("entrys");
			// Header transamount is the sum of the entries' transamt values. Entries of 100 and
			// 50.5 give 150.5; an empty entry list gives zero.
			BigDecimal transSumAmt = entityList.stream().filter(Objects::nonNull)
							.map(o -> o.getBigDecimal("transamt"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("transamount", transSumAmt);
			
			// 设置申请金额
			BigDecimal transApplySumAmt = entityList.stream().filter(Objects::nonNull)
							.map(o -> o.getBigDecimal("applyamt"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("amount", transApplySumAmt);

			//反填关联虚拟户
            fullInnerAccount(applyTransBill);
		}
		// 匹配执行下游规则
        matchDownRule(dataEntities);
	}


	public void matchDownRule(DynamicObject[] dataEntities) {
		// Only the first bill's entity type is checked, so the whole batch is treated as the same
		// type; fca_applytransupbill bills are never matched.
		if("fca_applytransupbill".equals(dataEntities[0].getDataEntityType().getName())){
			return;
		}
		// A bill is sent for matching only if it has a sourcebillid and at least one entry still
		// has no acctgrp.
		List<DynamicObject> matchBills = Arrays.stream(dataEntities).filter(d -> EmptyUtil.isNoEmpty(d.get("sourcebillid")) &&
				d.getDynamicObjectCollection("entrys").stream().anyMatch(e -> e.get("acctgrp") == null)).collect(Collectors.toList());
		logger.info("match size {}", matchBills.size());
		if (!matchBills.isEmpty()) {
			List<MatchResultBean> matchResultBeanList = new MatchRuleServiceImpl(new DetailMatchDataTransfer(matchBills)).match();
			if (matchResultBeanList != null) {
				// Results are keyed "billId_entryId", for example "5_9". Results with empty data
				// are dropped, and when a key repeats the first result is kept.
				Map<Object, Object> matchMap = matchResultBeanList.stream().filter(m -> !m.getData().isEmpty()).collect(Collectors.toMap(
						m -> m.getId().toString().concat("_").concat(m.getEntryId().toString()),
						m -> m.getData().get("e_acctgroup"), (e1, e2)->e1));
				Set<Object> ids = new HashSet<>(16);
				for (Object object: matchMap.values()) {
					DynamicObject acctGroup = (DynamicObject)object;
					ids.add(acctGroup.getPkValue());
				}
				logger.info("ids :{}", ids);
				Map<Long, List<Long>> acctGroupMap = new HashMap<>(16);
				if (!ids.isEmpty()) {
					// Only enabled account groups are read, so a matched group that is disabled
					// finds no bank-account list and is never assigned.
					QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", '1'));
					DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id, entrys.bankacct", qFilter.toArray());
					// The query returns one row per group entry, so a group id repeats. The merge
					// joins the lists: rows (7,101) and (7,102) give 7 → [101, 102].
					acctGroupMap = acctGroups.stream().collect(Collectors.toMap(
							d -> d.getLong("id"),
							each -> Collections.singletonList(each.getLong("entrys.bankacct")),
							(value1, value2) -> {
								List<Long> union = new ArrayList<>(value1);
								union.addAll(value2);
								return union;
							}
					));
				}
				logger.info("acctGroupMap {}", acctGroupMap);
				for (DynamicObject applyTransBill : matchBills) {
					DynamicObjectCollection entries = applyTransBill.getDynamicObjectCollection("entrys");
					for (DynamicObject entry: entries) {
						String key = applyTransBill.getPkValue().toString().concat("_").concat(entry.getPkValue().toString());
						DynamicObject acctGroup = (DynamicObject) matchMap.get(key);
						DynamicObject subAcct = entry.getDynamicObject("subacct");
						// An entry is filled only when a group matched it, it still has no
						// acctgrp, and it has a subaccount.
						if (acctGroup != null && entry.get("acctgrp") == null && subAcct != null) {
							List<Long> bankAcctIds = acctGroupMap.get(acctGroup.getLong("id"));
							// The entry's subaccount must be one of the group's bank accounts;
							// otherwise the match is ignored.
							if (bankAcctIds != null && bankAcctIds.contains(subAcct.getLong("id"))) {
								entry.set("acctgrp", acctGroup);
								if (acctGroup.getDynamicObject("accountbank") != null) {
									entry.set("pbankacct", acctGroup.getDynamicObject("accountbank"));
								}
								if (acctGroup.getDynamicObject("company") != null) {
									// parentorg is set on the header from the group's company.
									// When several entries match, the last one processed decides
									// it.
									applyTransBill.set("parentorg", acctGroup.getDynamicObject("company"));
								}
							}
						}
					}
					//匹配到主账号组后，反填子账号对应的关联虚拟户
                    fullInnerAccount(applyTransBill);
				}
			}
		}
	}

	/**
	 * 反填关联虚拟户
	 *
	 * @param applyTransBill
	 */
	private void fullInnerAccount(DynamicObject applyTransBill) {

        // The lookup key needs currency, parentorg and company; if any is missing, the entries are
        // left untouched.
        DynamicObject currency = applyTransBill.getDynamicObject("currency");
        DynamicObjectCollection entityList = applyTransBill.getDynamicObjectCollection("entrys");
        DynamicObject parentOrg = applyTransBill.getDynamicObject("parentorg");
        DynamicObject company = applyTransBill.getDynamicObject("company");

        if(currency == null || parentOrg == null || company == null) {
            return;
        }

        // With parentorg pk 10 and company pk 20 the key is "10_20", the same form process expects
        // in orgInnerAccountMap.
        String key = parentOrg.getPkValue().toString().concat("_").concat(company.getPkValue().toString());

        //如果取到关联信息
        if (orgInnerAccountMap != null && orgInnerAccountMap.containsKey(key)) {
            for (DynamicObject detail : entityList) {
                if(detail.getDynamicObject("subacct") != null) {
                    DynamicObject innerAccount = orgInnerAccountMap.get(key).get(detail.getDynamicObject("subacct").getPkValue());
                    if (innerAccount != null) {
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        // fbasedataid_id holds the ids of the currencies this inner account
                        // allows.
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());

                        // 关联的虚拟户没有主账号被币别的权限
                        if(!currencyIdList.contains(currency.getPkValue())) {
                            // An inner account that does not allow the bill's currency is
                            // discarded.
                            innerAccount = null;
                        }
                    }
                    // inneracct is overwritten even with null, clearing any earlier value when no
                    // allowed account is found. Entries without a subacct keep theirs.
                    detail.set("inneracct", innerAccount);
                }
            }
        }
    }

}
