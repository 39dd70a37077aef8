/*
 * Stand-in for the treasury base framework's validator base: the host pipeline sets the entity,
 * the operation key and the option, calls validate, and collects the messages added here.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

public abstract class AbstractTmcBizOppValidator {
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<Integer> errorIndexes = new HashSet<>();

    /** Called by the host pipeline before validate. */
    public void initialize(String entityKey, String operateKey, OperateOption option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The indexes of the bills this validator failed. */
    public Set<Integer> getErrorIndexes() {
        return errorIndexes;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorIndexes.add(dataEntity.getDataEntityIndex());
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, dataEntity.getBillPkId());
        info.setMessage(message);
        info.setBillNo(dataEntity.getBillNo());
        validateResult.getAllErrorInfo().add(info);
    }
}
