package app.vault.dialog;

/**
 * Mutable holder of five strings; the constructor takes them in name order.
 */
public class StringQuintet {
    public String fourth;
    public String  second;
    public String  third;
    public String fifth;
    public  String first;
    public StringQuintet(String first,String second,String third,String fourth,String fifth){
        this.first=first;
        this.fourth=fourth;
        this.second=second;
        this.third=third;
        this.fifth=fifth;
    }
}
