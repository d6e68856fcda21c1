package dk.allavan.net.ftp;

import java.awt.Image;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Specify the Java Beans properties of the Ftp class.
 */

public class FtpBeanInfo extends SimpleBeanInfo
{
    /**
     * Get property descriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
            {
                // Each descriptor needs matching getX or isX and setX methods on Ftp; a missing
                // one throws IntrospectionException, rethrown below as Error.
                PropertyDescriptor pd_port = new PropertyDescriptor("port", Ftp.class);
                pd_port.setExpert(true);
                pd_port.setBound(true);

                PropertyDescriptor pd_bufferSize = new PropertyDescriptor("bufferSize", Ftp.class);
                pd_bufferSize.setExpert(true);
                pd_bufferSize.setBound(true);

                // connected has no setter, so this constructor names isConnected as the read
                // method and null as the write method.
                PropertyDescriptor pd_connected = new PropertyDescriptor("connected", Ftp.class, "isConnected", null);
                pd_connected.setBound(true);

                PropertyDescriptor pd_host = new PropertyDescriptor("host", Ftp.class);
                pd_host.setBound(true);

                PropertyDescriptor pd_password = new PropertyDescriptor("password", Ftp.class);
                pd_password.setBound(true);
                // The password is edited through PasswordEditor.
                pd_password.setPropertyEditorClass(PasswordEditor.class);

                PropertyDescriptor pd_timeout = new PropertyDescriptor("timeout", Ftp.class);
                pd_timeout.setBound(true);

                PropertyDescriptor pd_trace = new PropertyDescriptor("trace", Ftp.class);
                pd_trace.setBound(true);

                PropertyDescriptor pd_traceDestination = new PropertyDescriptor("traceDestination", Ftp.class);
                pd_traceDestination.setBound(true);
                // Hidden, so property sheets do not offer a PrintWriter for editing.
                pd_traceDestination.setHidden(true);

                /* The transfer type is bound but hidden on the property sheet:
                 */
                PropertyDescriptor pd_type = new PropertyDescriptor("type", Ftp.class);
                pd_type.setBound(true);
                pd_type.setHidden(true);

                PropertyDescriptor pd_user = new PropertyDescriptor("user", Ftp.class);
                pd_user.setBound(true);

                return new PropertyDescriptor[] {pd_port, pd_bufferSize, pd_connected, pd_host, pd_password, pd_timeout, pd_trace, pd_traceDestination, pd_type, pd_user};
            }
        /* Throw an error if exception occurs - will not be caught.
         */
        catch (Exception e)
            {
                // Any failure becomes an unchecked Error that carries only the text of the cause.
                throw new Error(e.toString());
            }
    }

    // ========================================================================
    Image iconColor16x16;
    Image iconColor32x32;

    /**
     * Get icon.
     */
    public Image getIcon(int type)
    {
        switch (type)
            {
            case ICON_COLOR_16x16:
                // Images are loaded relative to this class on first request and then cached; other
                // icon kinds return null.
                if (iconColor16x16 == null)
                    iconColor16x16 = loadImage("icon16x16.gif");
                return iconColor16x16;
            case ICON_COLOR_32x32:
                if (iconColor32x32 == null)
                    iconColor32x32 = loadImage("icon32x32.gif");
                return iconColor32x32;
            default:
                return null;
            }
    }
}
