/*
 * A masked AWT text field that is also its own JavaBeans property editor: the value is the field's
 * text and the custom editor is the field itself. Typed edits reach processTextEvent, which
 * notifies listeners registered through support; those listeners then read the new text with
 * getValue.
 */
package dk.allavan.net.ftp;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditor;

// A simple password editor
//
public class PasswordEditor extends TextField implements PropertyEditor
{
    /**
     * Holds the listeners added and removed below; processTextEvent fires through it.
     */
    PropertyChangeSupport support = new PropertyChangeSupport (this);
    /**
     * Twenty stars, matching the field's 20 columns; paintValue never draws more than this.
     */
    static final String stars = "********************";

    public PasswordEditor ()
    {
	super (20);
	setEchoChar ('*');
	// Without this mask processTextEvent would get no text events unless a TextListener were
	// registered.
	enableEvents (AWTEvent.TEXT_EVENT_MASK);
    }

    public void setValue (Object value)
    {
	// A value that is not a String throws ClassCastException here.
	setText ((String) value);
    }

    public Object getValue ()
    {
	return getText ();
    }

    public boolean isPaintable ()
    {
	return true;
    }

    public boolean supportsCustomEditor ()
    {
	return true;
    }

    public Component getCustomEditor ()
    {
	return this;
    }

    public void setAsText (String text) throws IllegalArgumentException
    {
    }

    public String getAsText ()
    {
	return null;
    }

    public String [] getTags ()
    {
	return null;
    }

    public void addPropertyChangeListener (PropertyChangeListener listener)
    {
	support.addPropertyChangeListener (listener);
    }

    public void removePropertyChangeListener (PropertyChangeListener listener)
    {
	support.removePropertyChangeListener (listener);
    }

    protected void processTextEvent (TextEvent event)
    {
	super.processTextEvent (event);
	// Fires with an empty property name and null old and new values, which PropertyChangeSupport
	// still delivers, so listeners must call getValue for the text.
	if (event.getID () == TextEvent.TEXT_VALUE_CHANGED)
	    support.firePropertyChange ("", null, null);
    }

    public String getJavaInitializationString ()
    {
	// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
	// again: the text a"b\c becomes "a\"b\\c".
	return new StringBuffer (String.valueOf ('"'))
	    .append (getText ().replace ("\\", "\\\\").replace ("\"", "\\\""))
	    .append ('"')
	    .toString ();
    }

    public void paintValue (Graphics gfx, Rectangle box)
    {
	// One star per character, capped at the 20 held in stars: a 5-character password draws *****,
	// a 30-character one draws 20 stars.
	String display = stars.substring
	    (0, Math.min (stars.length (), getText ().length ()));
	gfx.drawRect (box.x, box.y, box.width, box.height);
	// The text baseline sits at the box's vertical middle.
	gfx.drawString (display, box.x, box.y + box.height / 2);
    }
}
