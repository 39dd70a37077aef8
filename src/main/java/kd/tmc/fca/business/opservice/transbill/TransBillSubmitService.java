/*
 * Recomputes on submit the values the save step derives: match amounts and flags by source type,
 * default book dates, the header amount as the sum of entry amounts, and the internal account bank
 * of each entry. Internal accounts are looked up in bulk by "company_useorg" and bank account id,
 * then mapped to their bank accounts. Unlike save, there is no push filling or write-back, and
 * each entry always uses its own subacct. The header match amounts use the amount as loaded,
 * before the sum is recomputed inside the entry loop.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

public class TransBillSubmitService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillSubmitService.class);

    @Override
    public List<String> getSelector() {
        // Loads the source, account and match fields that process reads and overwrites.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("sourcetype");
        selector.add("inneracctbank");
        selector.add("subacct");
        selector.add("transamt");
        selector.add("amount");
        selector.add("matchamount");
        selector.add("unmatchamount");
        selector.add("matchflag");
        selector.add("entrymatchamount");
        selector.add("entryunmatchamount");
        selector.add("entrymatchflag");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillSubmitService begin");

        // 批量查询内部账户
        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream()
                        .filter(d -> d.getDynamicObject("inneracctbank") == null
                                && d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
        // Empty maps when no entry lacks inneracctbank while having a subacct; then every entry is
        // skipped at containsKey.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(0);
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(0);
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            // 根据内部账户查询银行账户
            Set<DynamicObject> innerAccounts = new HashSet<>(16);
            for (Map<Object, DynamicObject> map : orgInnerAccountMap.values()) {
                map.forEach((k, v) -> innerAccounts.add(v));
            }
            innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
        }

        for (DynamicObject transBill : dataEntities) {
            String source = transBill.getString("sourcetype");
            // The entry sum, the same amount the entry loop below sets on the header.
            BigDecimal payAmount = transBill.getDynamicObjectCollection("entrys").stream().filter(Objects::nonNull)
                    .map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 根据来源类型设置核销状态
            if (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source)
                    || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source)) {
                // Pushed bills are always fully matched. Other bills are reset only when the flag
                // is blank (null or whitespace) or "0", and any other flag keeps its amounts.
                transBill.set("matchamount", payAmount);
                transBill.set("unmatchamount", BigDecimal.ZERO);
                transBill.set("matchflag", "1");
            } else {
                if (StringUtils.isBlank(transBill.getString("matchflag"))
                        || "0".equals(transBill.getString("matchflag"))) {
                    transBill.set("matchamount", BigDecimal.ZERO);
                    transBill.set("unmatchamount", payAmount);
                    transBill.set("matchflag", "0");
                }
            }
            // 基础信息
            DynamicObject company = transBill.getDynamicObject("company");
            DynamicObject currency = transBill.getDynamicObject("currency");
            DynamicObjectCollection details = transBill.getDynamicObjectCollection("entrys");
            // 交易账单账页日期为空时，默认取交易账单的业务日期
            if (EmptyUtil.isEmpty(transBill.getDate("transbillbookdate"))) {
                // Both date defaults fill only empty values and never replace a set date.
                transBill.set("transbillbookdate", transBill.getDate("transbilldate"));
            }
            // 交易明细账页日期默认值为：交易账单的业务日期
            for (DynamicObject detail : details) {
                if (EmptyUtil.isEmpty(detail.getDate("bookdate"))) {
                    detail.set("bookdate", transBill.getDate("transbilldate"));
                }
            }
            for (DynamicObject detail : details) {
                BigDecimal transAmount = detail.getBigDecimal("transamt");
                DynamicObject subAccount = detail.getDynamicObject("subacct");
                DynamicObject useOrg = detail.getDynamicObject("e_useorg");

                // 非推单
                if (!(FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source)
                        || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source))) {
                    // Non-pushed entries with a blank or "0" flag become fully unmatched. Pushed
                    // entries are always fully matched at their own transamt.
                    if (detail.getString("entrymatchflag") == null
                            || detail.getString("entrymatchflag").trim().length() < 1
                            || "0".equals(detail.getString("entrymatchflag"))) {
                        detail.set("entrymatchamount", BigDecimal.ZERO);
                        detail.set("entryunmatchamount", transAmount);
                        detail.set("entrymatchflag", "0");
                    }
                } else {
                    detail.set("entrymatchamount", transAmount);
                    detail.set("entryunmatchamount", BigDecimal.ZERO);
                    detail.set("entrymatchflag", "1");
                }

                // 交易账单的交易金额=sum(分录交易金额)
                BigDecimal amount = details.stream().filter(Objects::nonNull)
                        .map(o -> o.getBigDecimal("transamt"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Recomputed once per entry with the same result each time. A bill with no entries
                // never runs this loop, so its amount is left as loaded. Example: entries 80 and
                // 20 give 100.
                transBill.set("amount", amount);
                // Entries missing key data, or already holding inneracctbank, are left unchanged.
                if (company == null || currency == null || useOrg == null
                        || subAccount == null || detail.get("inneracctbank") != null) {
                    continue;
                }

                // 交易内部账户
                String key = company.getPkValue().toString().concat("_").concat(useOrg.getPkValue().toString());
                if (!orgInnerAccountMap.containsKey(key)) {
                    continue;
                }
                DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAccount.getPkValue());
                if (innerAccount != null) {
                    DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                    List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // The internal account is used only if its currency list (fbasedataid_id
                    // values) contains the bill currency.
                    if (!currencyIdList.contains(currency.getPkValue())) {
                        innerAccount = null;
                    }
                }
                if (innerAccount != null && innerAcctMap != null) {
                    // The mapped bank account may be absent, and then null is stored.
                    detail.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                }
            }
        }
        LOGGER.info("TransBillSubmitService end");
    }
}
