// Stand-in for the billing SDK's pay manager: nothing is paid this month; only a test sets a total.
package com.libPay;

public class PayManager {
    private static PayManager instance;
    private int recordPriceMonth = 0;

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public int getRecordPriceMonth() {
        return recordPriceMonth;
    }

    // For tests only.
    public void setRecordPriceMonth(int total) {
        recordPriceMonth = total;
    }
}
