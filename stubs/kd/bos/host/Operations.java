/*
 * Stand-in host: the operation pipeline. It takes the bills, runs the validators registered for
 * (entity, key) and drops the bills they fail, then the operation service's beforeProcess and
 * process,
 * the host's own effect of the key (save and submit persist, numbering a
 * bill that has no number; delete removes) and afterProcess; last, once the
 * outermost operation has committed, the eventual-consistency branches registered during it.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
                // saving bills get their ids before the validators run, as on the host
                Store.assignIds(bills[i]);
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
        try {
            if (service != null) {
                service.initialize(opt.getVariables(), result);
                service.beforeProcess(data);
                service.process(data);
            }
            for (DynamicObject bill : data) {
                if ("save".equals(key) || "submit".equals(key)) {
                    if (bill.get("billno") == null && bill.get("number") == null) {
                        // the host's coding rule numbers a new bill on its save
                        bill.set("billno", entity.toUpperCase() + "-" + bill.getPkValue());
                    }
                    Store.save(bill);
                } else if ("delete".equals(key)) {
                    Store.remove(entity, bill.getPkValue());
                }
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            if (service != null) {
                service.afterProcess(data);
            }
        } catch (RuntimeException e) {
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
        }
        ECGlobalSession.commit();
        return result;
    }
}
