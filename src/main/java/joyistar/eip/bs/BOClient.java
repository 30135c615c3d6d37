package joyistar.eip.bs;

import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;
import joyistar.user.ring.RingManager;

/**
 * Hands requests and posts to a business object bean: the plain one, or one named by its class.
 */
public class BOClient {

    /**
     * Stays null until one of the create methods runs, so calling any other method first throws a
     * NullPointerException.
     */
    private BusinessObjectBean bean;

    public void create() {
        bean = new BusinessObjectBean();
    }

    public void create(String className) throws Exception {
        // The class must extend BusinessObjectBean and have an accessible no-argument constructor,
        // or the cast or reflection throws.
        bean = (BusinessObjectBean) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public XmlRequest query_XML(XmlRequest request) throws Exception {
        return bean.query_XML(request);
    }

    public XmlPost update_XML(XmlPost post) throws Exception {
        return bean.update_XML(post);
    }

    public XmlPost updateDO_XML(String doName, XmlPost post) throws Exception {
        return bean.updateDO_XML(doName, post);
    }

    /** True only for a ring that the sign-in service issued. */
    public boolean login(String ring) {
        return RingManager.getInstance().isRing(ring);
    }
}
