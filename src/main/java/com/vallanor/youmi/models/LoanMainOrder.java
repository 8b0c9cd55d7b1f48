/*
 * Summarizes a loan order that holds nested LoanOrder entries, and formats its amount and rate as
 * display strings.
 */
package com.vallanor.youmi.models;

public class LoanMainOrder extends Model{

    private static final long serialVersionUID = -785436894713105265L;

    public String status;
    public long orderNumber;
    public double amount;
    public double rate;
    public String applyTime;
    public int payDuration;
    
    public LoanOrder[] orders;
    
    public String getDisplayAmount() {
        String str="";

        // Two decimals in the default locale, so 3.456 gives "3.46万元".
        str+=String.format("%.2f", amount);
        str+="万元";
        return str;

    }
    public String getDisplayRate() {
        String str="";

        // One decimal, so 4.56 gives "4.6%".
        str+=String.format("%.1f", rate);
        str+="%";
        return str;

    }
}
