/*
 * Stand-in host: the operation pipeline. It takes the bills (a new bill that is saved gets its ids
 * and number first), runs the validators registered for (entity, key) and drops the bills they
 * fail, then the operation service's beforeProcess and process, the host's own effect of the key
 * (save and submit persist; delete removes; enable stores the bill enabled; canclepay, the IFM
 * module's cancel-pay of the bills its push saved, removes them) and afterProcess, all in one
 * transaction: an operation that fails leaves the store and the database as they were before it.
 * Last, once the outermost operation has committed, the eventual-consistency branches registered
 * during it.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class Operations {
    private Operations() {
    }

    public static DynamicObject[] loadBills(String entity, Object[] ids) {
        return BusinessDataServiceHelper.load(ids, kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return execute(key, entity, bills, option, (AbstractTmcBizOppService) Registry.service(entity, key));
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] bills, OperateOption option,
                                          AbstractTmcBizOppService service) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            if ("save".equals(key) || "submit".equals(key)) {
                // saving bills get their ids, and a new bill its number by the host's coding rule,
                // before the validators run, as on the host
                Store.assignIds(bills[i]);
                if (bills[i].get("billno") == null && bills[i].get("number") == null) {
                    bills[i].set("billno", entity.toUpperCase() + "-" + bills[i].getPkValue());
                }
            }
            extended[i] = new ExtendedDataEntity(bills[i], i);
        }
        Set<Integer> failed = new LinkedHashSet<>();
        for (Object v : Registry.validators(entity, key)) {
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) v;
            validator.initialize(entity, key, opt);
            validator.validate(extended);
            ValidateResult vr = validator.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(vr);
                result.getAllErrorOrValidateInfo().addAll(vr.getAllErrorInfo());
                failed.addAll(validator.getErrorIndexes());
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills[i]);
            }
        }
        if (passed.isEmpty() && bills.length > 0) {
            return result;
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        int ecMark = ECGlobalSession.open();
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        TXHandle tx = TX.requiresNew();
        try {
            if (service != null) {
                service.initialize(opt.getVariables(), result);
                service.beforeProcess(data);
                service.process(data);
            }
            for (DynamicObject bill : data) {
                if ("save".equals(key) || "submit".equals(key)) {
                    Store.save(bill);
                } else if ("enable".equals(key)) {
                    bill.set("enable", "1");
                    Store.save(bill);
                } else if ("delete".equals(key) || "canclepay".equals(key)) {
                    Store.remove(entity, bill.getPkValue());
                }
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            if (service != null) {
                service.afterProcess(data);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            Store.restore(snapshot);
            ECGlobalSession.discard(ecMark);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.getAllErrorInfo().add(info);
            if (result.getMessage() == null) {
                result.setMessage(e.getMessage());
            }
            return result;
        } finally {
            tx.close();
        }
        ECGlobalSession.commit();
        return result;
    }
}
