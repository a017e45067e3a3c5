/*
 * Asks the user for a token password in a masked text field and keeps the typed text for the
 * caller. OK stores the field's text and closes the dialog, while Cancel and the window's close
 * button only close it, so the password stays null. Because the dialog is modal, the constructor
 * returns only after one of these listeners has disposed it. The caller then reads the result with
 * getPassword.
 */
package com.sun.messaging.smime.applet;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog that asks for a token password; it shows itself and blocks inside the constructor
 * until OK, Cancel or the window's close button closes it.
 */
public class TokenPinDialog extends Dialog
{
    /**
     * Null until OK is pressed, and it stays null after Cancel or window close. OK on an empty
     * field gives "", so null marks a cancelled prompt rather than an empty entry.
     */
    String   m_sPassword  = null;
    TextField m_passwordField = null;

    public TokenPinDialog( Frame parent, String sCard, String sPrompt )
    {
        // The true flag makes the dialog modal, and sCard becomes its title.
        super( parent, sCard, true );

        // Three rows, filled in the order of the add calls below: prompt, password field, then
        // buttons.
        setLayout(new GridLayout(3, 1));

        Panel first = new Panel();
        first.setLayout(new FlowLayout(FlowLayout.CENTER));

        Label lbl = new Label( sPrompt );
        first.add(lbl);

        Panel  second = new Panel();
        second.setLayout( new FlowLayout( FlowLayout.LEFT ));

        m_passwordField = new TextField(15);
        // Each typed character shows as '*', but getText still returns the real text.
        m_passwordField.setEchoChar('*');
        m_passwordField.requestFocus();

        second.add(new Label("Password :"));
        second.add(m_passwordField);

        Button btnOK     = new Button("OK") ;
        Button btnCancel = new Button("Cancel") ;
        Panel third = new Panel();
        third.setLayout( new FlowLayout( FlowLayout.RIGHT ));
        third.add( btnOK );
        third.add( btnCancel );

        add( first );
        add( second );
        add( third );

        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The text is read before dispose so the field's contents are captured.
                m_sPassword = m_passwordField.getText();
                setVisible( false );
                dispose();
            }
        });

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible( false );
                dispose();
            }
        });

        // Closing the window takes the same path as Cancel, so m_sPassword stays null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible( false );
                dispose();
            }
        });

        Dimension d  = getToolkit().getScreenSize();
        // Places the top-left corner at a quarter of the screen width and a third of its height; a
        // 1920x1080 screen gives (480, 360).
        setLocation(d.width / 4, d.height / 3);
        pack();
        // All listeners must be registered before this call, because for a modal dialog it blocks
        // until one of them disposes the window.
        setVisible( true );
        m_passwordField.requestFocus();
    }

    public String getPassword()
    {
        return m_sPassword;
    }
}
