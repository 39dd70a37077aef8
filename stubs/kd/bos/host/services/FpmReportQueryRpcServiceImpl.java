/*
 * Stand-in for the fund-plan module's report query service: the period of a plan system and
 * report type that holds a date, from the store's fpm_reportperiod rows
 * {"bodysys": id, "reporttype": id, "startdate": date, "enddate": date}.
 */
package kd.bos.host.services;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;

public class FpmReportQueryRpcServiceImpl {
    public PeriodQueryResultDTO queryPeriodInfoByParam(PeriodQueryDTO query) {
        // the period's days are whole days: the date counts by its day
        Date day = Values.toDate(new SimpleDateFormat("yyyy-MM-dd").format(query.getBizDate()));
        for (DynamicObject period : Store.rows("fpm_reportperiod")) {
            if (Values.same(period.get("bodysys"), query.getSystemId())
                    && Values.same(period.get("reporttype"), query.getReportTypeId())
                    && Values.compare(period.getDate("startdate"), day) <= 0
                    && Values.compare(period.getDate("enddate"), day) >= 0) {
                PeriodQueryResultDTO result = new PeriodQueryResultDTO();
                result.setStartDate(period.getDate("startdate"));
                result.setEndDate(period.getDate("enddate"));
                return result;
            }
        }
        return null;
    }
}
