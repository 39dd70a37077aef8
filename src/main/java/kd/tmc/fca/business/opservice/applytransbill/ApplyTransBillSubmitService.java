/*
 * Prepares transfer-apply bills on submit. It drops entries whose applied amount is not positive,
 * sets each remaining entry's transfer amount equal to its applied amount, and recomputes the
 * header totals. It then fills each entry's linked inner account using a map fetched once for the
 * batch, keyed "parentorgId_companyId" and then by subaccount pk. getSelector lists the fields
 * process reads and writes, so they are loaded before process runs.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 调拨单 提交服务
 *
 */
public class ApplyTransBillSubmitService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(ApplyTransBillSubmitService.class);

	@Override
    public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applyamt");
		selector.add("transamt");
		selector.add("transamount");
		selector.add("amount");
		selector.add("currency");
		selector.add("parentorg");
		selector.add("subacct");
		selector.add("inneracct");
        return selector;
    }

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		LOGGER.info("ApplyTransBillSubmitService begin");

        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
        // Starts as an empty map rather than null, so containsKey below needs no null check when
        // no entry has a subaccount.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        if(!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream()
                    .map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }

        for(DynamicObject applyTransBill : dataEntities) {

			DynamicObject currency = applyTransBill.getDynamicObject("currency");
			DynamicObject parentOrg = applyTransBill.getDynamicObject("parentorg");
			DynamicObject company = applyTransBill.getDynamicObject("company");

			DynamicObjectCollection details = applyTransBill.getDynamicObjectCollection("entrys");
			//明细行申请金额不大于0则删除
			details.removeIf(v -> v.getBigDecimal("applyamt").compareTo(Constants.ZERO) <= 0);

			// 设置转账金额
            details.forEach(v -> {
				v.set("transamt", null);
				v.set("transamt", v.get("applyamt"));
			});
			// Because transamt was just copied from applyamt, transamount always equals amount
			// after submit. For entries of 100 and 30, both totals are 130.
			BigDecimal transSumAmt = details.stream().filter(Objects::nonNull)
							.map(o -> o.getBigDecimal("transamt"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("transamount", transSumAmt);

			//设置申请金额
			BigDecimal transApplySumAmt = details.stream().filter(Objects::nonNull)
							.map(o -> o.getBigDecimal("applyamt"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("amount", transApplySumAmt);

			// The totals are already set before this point, so a bill missing currency, parentorg
			// or company still gets correct totals and only skips inner-account filling.
			if(currency == null || parentOrg == null || company == null) {
			    continue;
            }

			String key = parentOrg.getPkValue().toString().concat("_").concat(company.getPkValue().toString());

			//如果取到关联信息
			if (orgInnerAccountMap.containsKey(key)) {
				for (DynamicObject detail : details) {
					if(detail.getDynamicObject("subacct") != null) {
						// Looks up the inner account for this entry's subaccount under the bill's
						// "parentorgId_companyId" key.
						DynamicObject innerAccount = orgInnerAccountMap.get(key).get(detail.getDynamicObject("subacct").getPkValue());
						if (innerAccount != null) {
							DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
							List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());

							// 关联的虚拟户没有主账号被币别的权限
							if(!currencyIdList.contains(currency.getPkValue())) {
								// The inner account is dropped when its allowed currencies do not
								// include the bill's currency.
								innerAccount = null;
							}
						}
						// inneracct is overwritten, possibly with null. This happens only for
						// entries with a subacct and only when the org key was found.
						detail.set("inneracct", innerAccount);
					}
				}
			}
		}

		LOGGER.info("ApplyTransBillSubmitService end");
	}

}
