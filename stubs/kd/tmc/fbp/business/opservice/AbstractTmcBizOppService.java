/*
 * Stand-in for the treasury base framework's operation service base: the host pipeline sets the
 * operation variables and the result, then calls beforeProcess, process and afterProcess.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractTmcBizOppService {
    protected Map<String, Object> operationVariable = new HashMap<>();
    protected OperationResult operationResult;

    /** Called by the host pipeline before the process steps. */
    public void initialize(Map<String, ?> variables, OperationResult result) {
        this.operationVariable = new HashMap<>(variables);
        this.operationResult = result;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Map<String, Object> getOperationVariable() {
        return operationVariable;
    }

    public void beforeProcess(DynamicObject[] dataEntities) {
    }

    public abstract void process(DynamicObject[] dataEntities);

    public void afterProcess(DynamicObject[] dataEntities) {
    }
}
