/*
 * Checks what the JavaBeans Introspector tells a builder tool about Ftp. Every property must be
 * bound, the password must use PasswordEditor, the names must come in a fixed order, and both
 * colour icons must have their stated sizes.
 */
package dk.allavan.net.ftp;

import org.junit.Test;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.ImageIcon;

import static org.junit.Assert.*;

/**
 * What a builder tool learns of Ftp through the Introspector.
 */
public class FtpBeanInfoTest
{
    @Test
    public void describesTheBoundPropertiesAndHasBothIcons() throws Exception
    {
        // Stopping the search at Object.class leaves out the inherited class property, so only the
        // properties Ftp itself offers are listed.
        BeanInfo info = Introspector.getBeanInfo(Ftp.class, Object.class);
        List<String> names = new ArrayList<String>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors())
            {
                names.add(pd.getName());
                assertTrue(pd.getName(), pd.isBound());
                if (pd.getName().equals("password"))
                    assertEquals(PasswordEditor.class, pd.getPropertyEditorClass());
            }
        // The list is compared in order as well as content, so a new or renamed property must go
        // here where the BeanInfo returns it.
        assertEquals(Arrays.asList("bufferSize", "connected", "host", "password", "port", "timeout",
                                   "trace", "traceDestination", "type", "user"), names);

        Image small = info.getIcon(BeanInfo.ICON_COLOR_16x16);
        Image large = info.getIcon(BeanInfo.ICON_COLOR_32x32);
        // ImageIcon waits for the image to load, so its width and height are the real sizes and
        // not the -1 of an image that is still loading.
        assertEquals(16, new ImageIcon(small).getIconWidth());
        assertEquals(16, new ImageIcon(small).getIconHeight());
        assertEquals(32, new ImageIcon(large).getIconWidth());
        assertEquals(32, new ImageIcon(large).getIconHeight());
    }
}
