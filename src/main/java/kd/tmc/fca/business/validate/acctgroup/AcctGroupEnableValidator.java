/*
 * Checks a batch of account groups so that no child bank account is claimed twice: inside one
 * group, across groups in the same batch, or against enabled groups already stored. A first pass
 * indexes every submitted entry under underscore-joined keys of parent account, child account,
 * currency and, for membership, use organization. A second pass walks each group's entries and
 * reports clashes found in those maps or in maps built the same way from one database query.
 * Errors attach to each entity and never stop the batch.
 */
package kd.tmc.fca.business.validate.acctgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.errorcode.AcctGroupErrorCode;

/**
 * @Description 启用状态校验器
 */
public class AcctGroupEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds every header and entry field that validate reads to the parent's field list, so these
     * fields are requested for the entities passed in.
     */
    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("accountbank");
        selector.add("currency");
        selector.add("company");
        selector.add("bankacct");
        selector.add("id");
        selector.add("e_useorg");
        selector.add("autotransup");
        selector.add("autotransdown");

        return selector;
    }

    /**
     * Reports an empty group, a missing parent account or currency, a parent account whose company
     * differs from the group's, a missing child account or use organization, a repeated auto up or
     * auto down setting, and any membership or auto transfer clash with stored or other submitted
     * groups.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Keys of every non-empty child account in the batch; they narrow the query to groups
        // sharing at least one child.
        Set<Object> sonBankAcctIdSet = Arrays.stream(extendedDataEntities)
                .map(item -> item.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream).map(item -> item.getDynamicObject("bankacct"))
                .filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // Parent account ids of the submitted groups; groups without a parent account are left
        // out.
        Set<Object> bankAcctIdSet = Arrays.stream(extendedDataEntities).filter(item -> item.getDataEntity().getDynamicObject("accountbank")!=null) .map(
                item -> item.getDataEntity().getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());

        // Ids of the submitted groups, empty ids dropped; the query excludes these so a stored
        // group is not reported against its own saved copy.
        Set<Object> acctGroupIdSet = Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity().getLong("id"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

        // Loads enabled groups, other than those submitted, whose parent account and a child
        // account appear in the batch. Entry fields are selected, so each row holds one entry: a
        // group with three entries gives three rows.
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup",
                "id, name, number, accountbank, currency, entrys.bankacct, entrys.e_useorg, entrys.autotransup, entrys.autotransdown",
                new QFilter[]{new QFilter("id", "not in", acctGroupIdSet)
                        .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()))
                        .and(new QFilter("entrys.bankacct", "in", sonBankAcctIdSet))
                        .and(new QFilter("accountbank", "in", bankAcctIdSet))});

        //数据库账户组
        Map<String, DynamicObject> acctGroupMap = acctGroups.stream()
                .collect(Collectors.toMap(a -> String.valueOf(a.get("accountbank")).concat("_")
                                .concat(String.valueOf(a.get("entrys.bankacct"))).concat("_")
                                .concat(String.valueOf(a.get("currency")).concat("_")
                                        .concat(String.valueOf(a.get("entrys.e_useorg")))), a -> a,
                        (e1, e2) -> e1));
        //自动上划账户组
        Map<String, DynamicObject> accountGroupUpMap = acctGroups.stream()
                .filter(a -> EmptyUtil.isNoEmpty(a.get("entrys.autotransup")))
                .collect(Collectors.toMap(a -> String.valueOf(a.get("accountbank")).concat("_")
                                .concat(String.valueOf(a.get("entrys.bankacct")).concat("_")
                                        .concat(String.valueOf(a.get("currency")))), a -> a,
                        (e1, e2) -> e1));
        //自动下拨账户组
        Map<String, DynamicObject> accountGroupDownMap = acctGroups.stream()
                .filter(a -> EmptyUtil.isNoEmpty(a.get("entrys.autotransdown")))
                .collect(Collectors.toMap(a -> String.valueOf(a.get("accountbank")).concat("_")
                                .concat(String.valueOf(a.get("entrys.bankacct")).concat("_")
                                        .concat(String.valueOf(a.get("currency")))), a -> a,
                        (e1, e2) -> e1));

        // Batch counterparts of the database maps: each key lists the submitted groups using it,
        // so a list longer than one means more than one entry claims the key.
        Map<String, List<DynamicObject>> acctGroupNewMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> accountGroupUpNewMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> accountGroupDownNewMap = new HashMap<>(16);

        // First pass: index each complete entry under its membership key and, when set, its auto
        // up or auto down key.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Without a parent account or currency no key can be built, so the group adds nothing
            // here; the second pass reports it.
            if (data.get("accountbank") == null || data.get("currency") == null) {
                continue;
            }
            //本次提交的
            String accountBank = data.getDynamicObject("accountbank").getPkValue().toString();
            String currency = data.getDynamicObject("currency").getPkValue().toString();
            DynamicObjectCollection entries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                // Entries missing a child account or use organization are skipped here; the second
                // pass reports them.
                if (entry.get("bankacct") == null || entry.get("e_useorg") == null) {
                    continue;
                }
                String entryAcctId = entry.getDynamicObject("bankacct").getPkValue().toString();
                String useOrg = entry.getDynamicObject("e_useorg").getPkValue().toString();
                // Parent 100, child 200, currency 1 and use organization 300 give "100_200_1_300",
                // the layout also used for database rows.
                String key = accountBank.concat("_").concat(entryAcctId).concat("_")
                        .concat(currency).concat("_").concat(useOrg);
                // Creates the list on first sight of the key, then appends this group; a group
                // whose two entries share a key appears twice.
                acctGroupNewMap.computeIfAbsent(key, k -> new ArrayList<>());
                acctGroupNewMap.computeIfPresent(key, (k, v) -> {
                    v.add(data);
                    return v;
                });

                // Auto transfer keys omit the use organization, so each setting may exist once per
                // parent, child and currency whatever organization uses it; the example above
                // gives "100_200_1".
                String key2 = accountBank.concat("_").concat(entryAcctId).concat("_").concat(currency);
                if (EmptyUtil.isNoEmpty(entry.get("autotransup"))) {
                    accountGroupUpNewMap.computeIfAbsent(key2, k -> new ArrayList<>());
                    accountGroupUpNewMap.computeIfPresent(key2, (k, v) -> {
                        v.add(data);
                        return v;
                    });
                }
                if (EmptyUtil.isNoEmpty(entry.get("autotransdown"))) {
                    accountGroupDownNewMap.computeIfAbsent(key2, k -> new ArrayList<>());
                    accountGroupDownNewMap.computeIfPresent(key2, (k, v) -> {
                        v.add(data);
                        return v;
                    });
                }
            }
        }

        /*************校验*****************/
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            //校验本次数据
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // These lists are per group, so they only catch repeats among one group's own entries.
            AcctGroupErrorCode acctGroupErrorCode = new AcctGroupErrorCode();
            List<String> acctList = new ArrayList<>(10);
            List<Object> accountUpList = new ArrayList<>(10);
            List<Object> accountDownList = new ArrayList<>(10);
            DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get("entrys");
            // An empty group gets this error and the entry loop below does nothing.
            if (entries.isEmpty()) {
                addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONENTEYS_ISNULL().getMessage());
            }
            //本次数据
            DynamicObject bankAcct = dataEntity.getDynamicObject("accountbank");
            DynamicObject currency = dataEntity.getDynamicObject("currency");
            DynamicObject company = dataEntity.getDynamicObject("company");
            // Every check below needs the parent account and the currency, so a group missing
            // either gets this error and nothing more.
            if (bankAcct == null || currency == null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户和币种不能为空。", "AcctGroupSaveValidator_5", "tmc-fca-business", new Object[0]));
                continue;
            }
            // A company mismatch between parent account and group is reported, but checking
            // continues.
            DynamicObject momCompany = bankAcct.getDynamicObject("company");
            if (!momCompany.getPkValue().equals(company.getPkValue())) {
                addErrorMessage(extendedDataEntity, acctGroupErrorCode.COMPANY_ISDIFF().getMessage());
            }
            for (DynamicObject entry : entries) {
                DynamicObject sonBankAcct = entry.getDynamicObject("bankacct");
                DynamicObject useOrg = entry.getDynamicObject("e_useorg");
                // Every later key needs the child's id, so an entry without one is reported and
                // skipped.
                if (sonBankAcct == null) {
                    addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONACCT_ISNULL().getMessage());
                    continue;
                }
                Object entryAcctId = sonBankAcct.getPkValue();
                String bankAccountNumber = sonBankAcct.getString("bankaccountnumber");
                if (useOrg == null) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”的“使用组织”不能为空。", "AcctGroupSaveValidator_0", "tmc-fca-business", new Object[0]), bankAccountNumber));
                    continue;
                }
                String key2 = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entryAcctId)).concat("_").concat(String.valueOf(currency.getPkValue()));
                DynamicObject autoTransUp = entry.getDynamicObject("autotransup");
                DynamicObject autoTransDown = entry.getDynamicObject("autotransdown");

                // A second entry of this group with auto up on the same child is reported as a
                // repeat; separately, a stored group with auto up on the same key is reported by
                // name and number.
                if (autoTransUp != null) {
                    if (accountUpList.contains(entryAcctId)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”自动上划设置重复配置。", "AcctGroupSaveValidator_1", "tmc-fca-business", new Object[0]), bankAccountNumber));
                    } else {
                        accountUpList.add(entryAcctId);
                    }
                    if (accountGroupUpMap.containsKey(key2)) {
                        DynamicObject accountGroup = accountGroupUpMap.get(key2);
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动上划设置。", "AcctGroupSaveValidator_3", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                    }
                }
                // The same two checks for auto down, with their own list and map.
                if (autoTransDown != null) {
                    if (accountDownList.contains(entryAcctId)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”自动下拨设置重复配置。", "AcctGroupSaveValidator_2", "tmc-fca-business", new Object[0]), bankAccountNumber));
                    } else {
                        accountDownList.add(entryAcctId);
                    }
                    if (accountGroupDownMap.containsKey(key2)) {
                        DynamicObject accountGroup = accountGroupDownMap.get(key2);
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动下拨设置。", "AcctGroupSaveValidator_4", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                    }
                }
                // The pair of child account and use organization must be unique in a group; one
                // child under two organizations passes this check.
                String account = String.valueOf(entryAcctId).concat("_").concat(String.valueOf(useOrg.getPkValue()));
                if (acctList.contains(account)) {
                    addErrorMessage(extendedDataEntity, String.format(acctGroupErrorCode.SONACCT_ISREPEAT().getMessage(), bankAccountNumber));
                    // After the first repeated pair the remaining entries of this group are not
                    // checked in this call.
                    break;
                } else {
                    acctList.add(account);
                }
                // Full membership key, built as in the first pass; a hit means a stored group
                // already holds this child account and currency.
                String key = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entryAcctId)).concat("_").concat(String.valueOf(currency.getPkValue())).concat("_").concat(String.valueOf(useOrg.getPkValue()));
                if (acctGroupMap.containsKey(key)) {
                    DynamicObject accountGroup = acctGroupMap.get(key);
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common", new Object[0]), bankAccountNumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                }
                //同一母子账户组中存在重复情况
                if (acctGroupNewMap.containsKey(key)) {
                    // A list of one holds only this group; with more, every other submitted group
                    // in it is reported.
                    List<DynamicObject> acctGroupList = acctGroupNewMap.get(key);
                    if (acctGroupList.size() > 1) {
                        // Dropping this very object, not every group sharing its id (groups not
                        // yet given one all have an empty id), keeps a group from being reported
                        // against itself, even when two of its own entries share the key.
                        List<DynamicObject> list = acctGroupList.stream().filter(a -> a != dataEntity).collect(Collectors.toList());
                        for (DynamicObject accountGroup : list) {
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common", new Object[0]), bankAccountNumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                        }
                    }
                }
                //自动上划出现重复
                if (EmptyUtil.isNoEmpty(entry.get("autotransup")) && accountGroupUpNewMap.containsKey(key2)) {
                    // The same batch check for the auto up key, run only when this entry sets auto
                    // up.
                    List<DynamicObject> acctGroupList = accountGroupUpNewMap.get(key2);
                    if (acctGroupList.size() > 1) {
                        List<DynamicObject> list = acctGroupList.stream().filter(a -> a != dataEntity).collect(Collectors.toList());
                        for (DynamicObject accountGroup : list) {
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动上划设置。", "AcctGroupSaveValidator_3", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                        }
                    }
                }
                //自动下拨出现重复
                if (EmptyUtil.isNoEmpty(entry.get("autotransdown")) && accountGroupDownNewMap.containsKey(key2)) {
                    // The same batch check for the auto down key.
                    List<DynamicObject> acctGroupList = accountGroupDownNewMap.get(key2);
                    if (acctGroupList.size() > 1) {
                        List<DynamicObject> list = acctGroupList.stream().filter(a -> a != dataEntity).collect(Collectors.toList());
                        for (DynamicObject accountGroup : list) {
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动下拨设置。", "AcctGroupSaveValidator_4", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                        }
                    }
                }

            }
        }

    }
}
