/*
 * Checks mother and sub account groups before they are saved, and reports problems for each group
 * as errors or, for bank category mismatches, as warnings. validate first gathers the sub-account
 * ids, mother account ids and group ids of the whole batch. It queries enabled saved groups
 * outside the batch that share them and indexes the rows by mother·sub·currency·use org, and by
 * mother·sub·currency for rows with auto up or down transfer. It then indexes the batch itself by
 * the same keys, and a second pass checks each group's entries against both sets of indexes.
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
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.errorcode.AcctGroupErrorCode;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * 功能描述：母子账户组保存校验器
 */
public class AcctGroupSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds every field that validate reads to the parent's selection so they are loaded on the
     * entities; bankacct and e_useorg are fields of the entrys entry.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys"); // 子账户
        selector.add("accountbank"); // 母账户
        selector.add("currency"); // 币种
        selector.add("company"); // 核算主体
        selector.add("bankacct"); // 子账号
        selector.add("id"); // ID
        selector.add("e_useorg"); // 使用组织
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Primary keys of every filled sub-account across all entries of all groups in the batch;
        // empty references are dropped before the key is read.
        Set<Object> sonBankAcctIdSet = Arrays.stream(extendedDataEntities)
                .map(e -> e.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream)
                .map(e -> e.getDynamicObject("bankacct"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        // Mother account ids of the batch; groups without a mother account add nothing.
        Set<Object> bankAcctIdSet = Arrays.stream(extendedDataEntities)
                .filter(e -> e.getDataEntity().getDynamicObject("accountbank") != null)
                .map(e -> e.getDataEntity().getDynamicObject("accountbank").getLong("id"))
                .collect(Collectors.toSet());

        // Ids of the groups being saved, used so the query excludes them and a group is never
        // compared with its own stored copy; empty ids are filtered out.
        Set<Object> acctGroupIdSet = Arrays.stream(extendedDataEntities)
                .map(e -> e.getDataEntity().getLong("id"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());

        // Loads enabled saved groups outside the batch whose mother account and a sub-account
        // appear in the batch; entry fields are selected, so each row carries one entry's values.
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup",
                "id, name, number, accountbank, currency, entrys.bankacct, entrys.e_useorg, entrys.autotransup, entrys.autotransdown",
                new QFilter[]{new QFilter("id", "not in", acctGroupIdSet)
                        .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()))
                        .and(new QFilter("entrys.bankacct", "in", sonBankAcctIdSet))
                        .and(new QFilter("accountbank", "in", bankAcctIdSet))});

        // Indexes saved rows by mother id, sub-account id, currency id and use org id joined with
        // underscores, e.g. 100_200_1_300; when two rows share a key the merge keeps the first,
        // since one clashing group is enough to report.
        Map<String, DynamicObject> acctGroupMap = acctGroups.stream().collect(Collectors.toMap(
                e -> String.valueOf(e.get("accountbank")).concat("_").concat(String.valueOf(e.get("entrys.bankacct"))).concat("_")
                        .concat(String.valueOf(e.get("currency")).concat("_").concat(String.valueOf(e.get("entrys.e_useorg"))))
                , e -> e, (o1, o2) -> o1));

        // 已保存数据存在自动上划
        Map<String, DynamicObject> accountGroupUpMap = acctGroups.stream().filter(e -> EmptyUtil.isNoEmpty(e.get("entrys.autotransup")))
                .collect(Collectors.toMap(e -> String.valueOf(e.get("accountbank")).concat("_").concat(String.valueOf(e.get("entrys.bankacct")).concat("_").concat(String.valueOf(e.get("currency"))))
                        , e -> e, (o1, o2) -> o1));

        // 已保存数据存在自动下拨
        Map<String, DynamicObject> accountGroupDownMap = acctGroups.stream().filter(e -> EmptyUtil.isNoEmpty(e.get("entrys.autotransdown")))
                .collect(Collectors.toMap(e -> String.valueOf(e.get("accountbank")).concat("_").concat(String.valueOf(e.get("entrys.bankacct")).concat("_").concat(String.valueOf(e.get("currency"))))
                        , e -> e, (o1, o2) -> o1));

        // 本次提交数据重复 key=父·子·币种·使用组织，value=母子账户组
        Map<String, List<DynamicObject>> acctGroupNewMap = new HashMap(16);
        // Batch-side indexes (the full-key map above, plus up and down by mother·sub·currency):
        // each key maps to every group in the batch holding such an entry, so a list longer than
        // one means a clash among groups saved together.
        Map<String, List<DynamicObject>> accountGroupUpNewMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> accountGroupDownNewMap = new HashMap<>(16);

        // 重复数据存储方式
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Without a mother account or currency no key can be built, so the group stays out of
            // the batch indexes.
            if (data.get("accountbank") == null || data.get("currency") == null) {// 如果账户组没有母账户或币种，跳过
                continue;
            }
            // Primary keys are turned into strings so these keys match the String.valueOf form
            // used in the second pass.
            String accountBank = data.getDynamicObject("accountbank").getPkValue().toString();
            String currency = data.getDynamicObject("currency").getPkValue().toString();
            DynamicObjectCollection entries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                if (entry.get("bankacct") == null || entry.get("e_useorg") == null) {// 如果账户组没有子账户或没使用组织，跳过
                    continue;
                }
                String entryAcctId = entry.getDynamicObject("bankacct").getPkValue().toString();
                String useOrg = entry.getDynamicObject("e_useorg").getPkValue().toString();
                // For mother 100, sub-account 200, currency 1 and use org 300 the key is
                // 100_200_1_300, the same format as the saved index.
                String key = accountBank.concat("_").concat(entryAcctId).concat("_").concat(currency).concat("_").concat(useOrg);
                // Together the two compute calls append this group to the key's list; a group is
                // added once per entry producing the key, so two such entries in one group also
                // give a list of two.
                acctGroupNewMap.computeIfAbsent(key, e -> new ArrayList<>());
                acctGroupNewMap.computeIfPresent(key, (f, g) -> {
                    g.add(data);
                    return g;
                });

                // The auto-transfer key leaves out use org, so a sub-account may carry auto up or
                // auto down transfer in only one group per mother account and currency, whatever
                // the use org.
                String key2 = accountBank.concat("_").concat(entryAcctId).concat("_").concat(currency);
                // Only entries whose autotransup is non-empty are recorded; down transfer is
                // recorded on its own below.
                if (EmptyUtil.isNoEmpty(entry.get("autotransup"))) {
                    accountGroupUpNewMap.computeIfAbsent(key2, e -> new ArrayList<>());
                    accountGroupUpNewMap.computeIfPresent(key2, (f, g) -> {
                        g.add(data);
                        return g;
                    });// 记录账户组，判断自动划拨设置是否唯一
                }
                if (EmptyUtil.isNoEmpty(entry.get("autotransdown"))) {
                    accountGroupDownNewMap.computeIfAbsent(key2, e -> new ArrayList<>());
                    accountGroupDownNewMap.computeIfPresent(key2, (f, g) -> {
                        g.add(data);
                        return g;
                    });// 记录账户组，判断自动划拨设置是否唯一
                }
            }
        }

        // Second pass: every message is attached to the group being checked, and each group starts
        // with fresh repeat lists.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取主表数据
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 非空校验
            AcctGroupErrorCode acctGroupErrorCode = new AcctGroupErrorCode();
            FcaBizResource fcaBizResource = new FcaBizResource();
            // 唯一校验
            List<String> acctList = new ArrayList<String>(10);
            List<Object> accountUpList = new ArrayList<Object>(10);
            List<Object> accountDownList = new ArrayList<Object>(10);

            DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get("entrys");
            // An empty entry list is reported but checking goes on; the entry loop then does
            // nothing.
            if (entries.isEmpty()) {
                this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONENTEYS_ISNULL().getMessage());
            }
            DynamicObject bankAcct = dataEntity.getDynamicObject("accountbank");// 母账户
            DynamicObject currency = dataEntity.getDynamicObject("currency");// 币种
            DynamicObject company = dataEntity.getDynamicObject("company");// 核算主体
            // Every check below needs the mother account and the currency, so a group missing
            // either gets this error and nothing more.
            if (bankAcct == null || currency == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户和币种不能为空。", "AcctGroupSaveValidator_5", "tmc-fca-business", new Object[0]));
                continue;
            }
            // The mother account's company must equal the group's accounting entity, otherwise an
            // error is added.
            DynamicObject momCompany = bankAcct.getDynamicObject("company");
            if (!momCompany.getPkValue().equals(company.getPkValue())) {
                this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.COMPANY_ISDIFF().getMessage());
            }
            // Bank category of the mother account's financial institution; it stays null when the
            // bank, its financial institution record or its category is missing, which turns off
            // the category warning below.
            Object catePkValue = null;
            Object cateName = null;
            DynamicObject bank = bankAcct.getDynamicObject("bank");
            if (bank != null) {
                DynamicObject finorginfo = TmcDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo");
                if (EmptyUtil.isNoEmpty(finorginfo)) {// 金融机构存在时取所属大类
                    DynamicObject bank_cate = (DynamicObject) finorginfo.get("bank_cate");
                    if (EmptyUtil.isNoEmpty(bank_cate)) {
                        cateName = bank_cate.get("name").toString();
                        catePkValue = bank_cate.getPkValue();
                    }
                }
            }
            for (DynamicObject entry : entries) {
                DynamicObject sonBankAcct = entry.getDynamicObject("bankacct");// 子账户
                DynamicObject useOrg = entry.getDynamicObject("e_useorg");// 使用组织
                // A missing sub-account is an error, and its other checks are skipped because they
                // all need its id.
                if (sonBankAcct == null) {
                    this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONACCT_ISNULL().getMessage());
                } else {
                    Object entryAcctId = sonBankAcct.getPkValue();
                    String bankAccountNumber = sonBankAcct.getString("bankaccountnumber");// 子账户银行账号
                    DynamicObject bankson = (DynamicObject) sonBankAcct.get("bank");// 子账户金融机构
                    // A sub-account without a use org gets an error and none of the checks in the
                    // else branch.
                    if (useOrg == null) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”的“使用组织”不能为空。", "AcctGroupSaveValidator_0", "tmc-fca-business", new Object[0]), bankAccountNumber));
                    } else {

                        // Same mother·sub·currency form as the auto-transfer indexes, e.g.
                        // 100_200_1.
                        String key2 = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entryAcctId)).concat("_").concat(String.valueOf(currency.getPkValue()));

                        DynamicObject autoTransUp = entry.getDynamicObject("autotransup");// 自动上划
                        DynamicObject autoTransDown = entry.getDynamicObject("autotransdown");// 自动下拨
                        if (autoTransUp != null) {
                            // A second entry in this group with the same sub-account and auto up
                            // transfer is an error whatever its use org; only the first is
                            // recorded.
                            if (accountUpList.contains(entryAcctId)) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”自动上划设置重复配置。", "AcctGroupSaveValidator_1", "tmc-fca-business", new Object[0]), bankAccountNumber));
                            } else {
                                accountUpList.add(entryAcctId);
                            }

                            // A saved group already has auto up transfer for this mother account,
                            // sub-account and currency.
                            if (accountGroupUpMap.containsKey(key2)) {// 已保存数据重复，key=母账户ID+子账户ID+币种ID
                                DynamicObject accountGroup = accountGroupUpMap.get(key2);
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动上划设置。", "AcctGroupSaveValidator_3", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                            }
                        }
                        // Mirrors the up-transfer checks for auto down transfer, with its own list
                        // and saved index.
                        if (autoTransDown != null) {
                            if (accountDownList.contains(entryAcctId)) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户“%1$s”自动下拨设置重复配置。", "AcctGroupSaveValidator_2", "tmc-fca-business", new Object[0]), bankAccountNumber));
                            } else {
                                accountDownList.add(entryAcctId);
                            }

                            if (accountGroupDownMap.containsKey(key2)) {// 已保存数据重复，key=母账户ID+子账户ID+币种ID
                                DynamicObject accountGroup = accountGroupDownMap.get(key2);
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动下拨设置。", "AcctGroupSaveValidator_4", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                            }
                        }
                        // Adds only a warning: if the mother's category is known and the
                        // sub-account's financial institution has a different category, the user
                        // is asked to confirm.
                        if (EmptyUtil.isNoEmpty(bankson)) {// 子表账户有金融机构，进行大类判断
                            DynamicObject finorginfo_son = TmcDataServiceHelper.loadSingle(bankson.getPkValue(), "bd_finorginfo");
                            if (EmptyUtil.isNoEmpty(finorginfo_son)) {// 金融机构存在时取所属大类
                                DynamicObject bank_cate_son = (DynamicObject) finorginfo_son.get("bank_cate");
                                if (EmptyUtil.isNoEmpty(bank_cate_son)) {
                                    Object pkValue_son = bank_cate_son.getPkValue();
                                    if (!pkValue_son.equals(catePkValue) && cateName != null) {
                                        this.addWarningMessage(extendedDataEntity, String.format(fcaBizResource.getTipSonacctComfirm(), bankAccountNumber, cateName));
                                    }
                                }
                            }
                        }
                        /**
                         ** 子账户+使用组织（账户组保存）
                         **/
                        String account = String.valueOf(entryAcctId).concat("_").concat(String.valueOf(useOrg.getPkValue()));
                        // A repeat of sub-account plus use org within this group is an error, and
                        // break then stops the loop, so later entries of this group get none of
                        // the checks.
                        if (acctList.contains(account)) {
                            this.addErrorMessage(extendedDataEntity, String.format(acctGroupErrorCode.SONACCT_ISREPEAT().getMessage(), bankAccountNumber));
                            break;
                        }
                        acctList.add(account);
                        /**
                         ** 母账号+子账户+币种+使用组织（已保存）
                         **/
                        String key = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entryAcctId)).concat("_").concat(String.valueOf(currency.getPkValue())).concat("_").concat(String.valueOf(useOrg.getPkValue()));
                        // A saved group already has this sub-account with the same mother account,
                        // currency and use org.
                        if (acctGroupMap.containsKey(key)) {
                            DynamicObject accountGroup = acctGroupMap.get(key);
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common", new Object[0]), bankAccountNumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                        }

                        /**
                         ** 母账号+子账户+币种+使用组织（本次提交数据）
                         **/
                        if (acctGroupNewMap.containsKey(key)) {
                            // The list includes the group itself, so a clash needs more than one
                            // member; this very object is removed, not every group sharing its id
                            // (new groups may all have an empty one), and each other one is named.
                            // E.g. groups A and B both holding 100_200_1_300 give [A, B]; checking
                            // A reports B, and checking B reports A.
                            List<DynamicObject> acctGroupList = acctGroupNewMap.get(key);
                            if (acctGroupList.size() > 1) {
                                // 剔除当前主页数据
                                List<DynamicObject> list = acctGroupList.stream().filter(e -> e != dataEntity).collect(Collectors.toList());
                                for (DynamicObject accountGroup : list) {
                                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common", new Object[0]), bankAccountNumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                                }
                            }
                        }

                        /**
                         ** 母账号+子账户+币种（本次自动上划提交数据）
                         **/
                        if (EmptyUtil.isNoEmpty(entry.get("autotransup"))) {
                            if (accountGroupUpNewMap.containsKey(key2)) {
                                // Same rule as the full-key batch check, but on the
                                // mother·sub·currency key and only for entries with auto up
                                // transfer.
                                List<DynamicObject> acctGroupList = accountGroupUpNewMap.get(key2);
                                if (acctGroupList.size() > 1) {
                                    // 剔除当前主页数据
                                    List<DynamicObject> list = acctGroupList.stream().filter(e -> e != dataEntity).collect(Collectors.toList());
                                    for (DynamicObject accountGroup : list) {
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动上划设置。", "AcctGroupSaveValidator_3", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                                    }
                                }
                            }
                        }
                        if (EmptyUtil.isNoEmpty(entry.get("autotransdown"))) {
                            /**
                             ** 母账号+子账户+币种（本次自动下拨提交数据）
                             **/
                            if (accountGroupDownNewMap.containsKey(key2)) {
                                // Down-transfer counterpart: other groups in the batch with auto
                                // down transfer on this mother·sub·currency key are each reported.
                                List<DynamicObject> acctGroupList = accountGroupDownNewMap.get(key2);
                                if (acctGroupList.size() > 1) {
                                    // 剔除当前主页数据
                                    List<DynamicObject> list = acctGroupList.stream().filter(e -> e != dataEntity).collect(Collectors.toList());
                                    for (DynamicObject accountGroup : list) {
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号：“%1$s”，母子账户组“%2$s”（编号：“%3$s”）已配置自动下拨设置。", "AcctGroupSaveValidator_4", "tmc-fca-business", new Object[0]), bankAccountNumber, accountGroup.getString("name"), accountGroup.getString("number")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
