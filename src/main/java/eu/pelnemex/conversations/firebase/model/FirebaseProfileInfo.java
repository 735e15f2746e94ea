/*
 * Plain data holder whose public fields are all String or Long, with a no-argument constructor
 * that leaves every field null and a second constructor that copies its 22 arguments into the
 * fields of the same names.
 */
package eu.pelnemex.conversations.firebase.model;

public class FirebaseProfileInfo {

    /**
     * fid has no constructor parameter, so it stays null unless it is set directly after
     * construction.
     */
    public String fid;
    public String nm;
    public String cn;
    public String ct;
    public String pd;
    public Long lk;

    public Long lg;
    public Long st;
    public Long pr;
    public Long gr;
    public Long ag;
    public Long ed;
    public Long in;
    public Long lo;
    public Long rp;
    public Long ey;
    public Long hr;
    public Long ht;
    public Long bd;
    public Long dr;
    public Long lv;
    public Long kd;
    public Long sm;

    public FirebaseProfileInfo() {
    }

    /**
     * Arguments are matched by position across 22 values, most of them Long, so swapping two Long
     * arguments still compiles and silently fills the wrong fields.
     */
    public FirebaseProfileInfo(String nm, String cn, String ct, String pd,
                               Long lk, Long lg, Long st, Long pr, Long gr, Long ag,
                               Long ed, Long in, Long lo, Long rp, Long ey,
                               Long hr, Long ht, Long bd, Long dr, Long lv,
                               Long kd, Long sm) {

        this.nm = nm;
        this.cn = cn;
        this.ct = ct;
        this.pd = pd;
        this.lk = lk;

        this.lg = lg;
        this.st = st;
        this.pr = pr;
        this.gr = gr;
        this.ag = ag;
        this.ed = ed;
        this.in = in;
        this.lo = lo;
        this.rp = rp;
        this.ey = ey;
        this.hr = hr;
        this.ht = ht;
        this.bd = bd;
        this.dr = dr;
        this.lv = lv;
        this.kd = kd;
        this.sm = sm;
    }
}
