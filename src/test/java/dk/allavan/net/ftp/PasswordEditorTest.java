/*
 * Checks PasswordEditor both as a component shown in a Frame and as a property editor. It must
 * echo '*', act as its own custom editor, fire one change for each setValue, return its value with
 * a quoted Java initializer, and paint the value masked. painted draws a value into an off-screen
 * image and returns its pixels, so two drawings can be compared.
 */
package dk.allavan.net.ftp;

import org.junit.Test;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The password editor in a real window; it needs a display, such as Xvfb.
 */
public class PasswordEditorTest
{
    static int[] painted(String password)
    {
        PasswordEditor editor = new PasswordEditor();
        editor.setValue(password);
        BufferedImage image = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // The rectangle ends one pixel inside the 300 by 30 image.
        editor.paintValue(g, new Rectangle(0, 0, 299, 29));
        g.dispose();
        // Returns the image's raw RGB ints; equal arrays mean identical drawings.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }


    @Test
    public void hidesEditsAndPaintsThePassword() throws Exception
    {
        final List<PropertyChangeEvent> changes = new ArrayList<PropertyChangeEvent>();
        PasswordEditor editor = new PasswordEditor();
        editor.addPropertyChangeListener(changes::add);
        Frame frame = new Frame();
        frame.add(editor);
        frame.pack();
        frame.setVisible(true);
        try
            {
                assertEquals('*', editor.getEchoChar());
                assertSame(editor, editor.getCustomEditor());
                editor.setValue("secret");
                editor.setValue("secrets");
                // The text events queue behind this empty task.
                EventQueue.invokeAndWait(() -> {});
                // Two calls to setValue must give exactly two events.
                assertEquals(2, changes.size());
                assertEquals("secrets", editor.getValue());
                assertEquals("\"secrets\"", editor.getJavaInitializationString());
            }
        finally
            {
                frame.dispose();
            }
        // Twenty and twenty-five characters draw alike, while nineteen and twenty differ, so the
        // masked drawing grows up to twenty characters and no further.
        assertArrayEquals(painted("abcdefghijklmnopqrst"), painted("abcdefghijklmnopqrstuvwxy"));
        assertFalse(Arrays.equals(painted("abcdefghijklmnopqrs"), painted("abcdefghijklmnopqrst")));
        // Different three-letter values draw alike, so the letters themselves never appear.
        assertArrayEquals(painted("abc"), painted("xyz"));
    }
}
