/*
 * Stand-in for the cash module's fund transfer push service: push saves the target bills (cash
 * pay/receipt bills) it is given and returns their ids; cancelPay removes them.
 */
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class FundTransPushService {
    public List<Object> push(DynamicObject[] targetBills) {
        List<Object> ids = new ArrayList<>(targetBills.length);
        for (DynamicObject bill : targetBills) {
            ids.add(Store.save(bill));
        }
        return ids;
    }

    public void cancelPay(String entityName, Long[] billIds) {
        for (Long id : billIds) {
            Store.remove(entityName, id);
        }
    }
}
