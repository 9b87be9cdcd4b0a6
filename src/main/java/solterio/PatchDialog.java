/*
 * Builds a modal options dialog with two check boxes, both preselected, each followed by a
 * describing label, plus Apply and Cancel buttons. getOptions blocks in setVisible until a button
 * hides the dialog, then packs the two box states into a RangeDecoder. Apply with both boxes
 * cleared, and Cancel, each call Main.terminate before closing.
 */
package solterio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

final class PatchDialog extends JDialog implements ActionListener {
	
	private JCheckBox   crossBox, bgmBox;
	private JLabel      crossLabel, bgmLabel;
	private JButton     applyButton, cancelButton;
	private JPanel      optionPanel, buttonPanel;
	
		PatchDialog(final JFrame parent) {
			super(parent, Resources.messages[52], true);
			// The window's close button does nothing, so only Apply or Cancel can end the modal
			// wait in getOptions.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			setLayout(new BorderLayout());
			setSize(400, 240);
			setTitle(Resources.messages[52]);
			final Dimension resolution = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the 400 by 240 dialog, so on a 1920 by 1080 screen it sits at 760, 420.
			setLocation(resolution.width / 2 - getSize().width / 2, resolution.height / 2 - getSize().height / 2);
			
			crossBox = new JCheckBox(Resources.messages[39]);
			bgmBox = new JCheckBox(Resources.messages[40]);
			
			crossBox.setSelected(true);
			bgmBox.setSelected(true);
			
			crossLabel = new JLabel(Resources.messages[54]);
			bgmLabel = new JLabel(Resources.messages[55]);
			
			final EmptyBorder labelBorder = new EmptyBorder(10, 10, 10, 10);
			
			crossLabel.setBorder(labelBorder);
			bgmLabel.setBorder(labelBorder);
			
			optionPanel = new JPanel();
			optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
			
			optionPanel.add(crossBox);
			optionPanel.add(crossLabel);
			optionPanel.add(bgmBox);
			optionPanel.add(bgmLabel);
			
			applyButton = new JButton(Resources.messages[61]);
			cancelButton = new JButton(Resources.messages[62]);
			
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridLayout(1, 2));
			
			add(optionPanel, BorderLayout.CENTER);
			
			applyButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonPanel.add(applyButton);
			buttonPanel.add(cancelButton);
			
			add(buttonPanel, BorderLayout.SOUTH);
		}
		
		final RangeDecoder getOptions() {
			setVisible(true);
			// Runs only after the dialog has been hidden, and passes the cross box state first and
			// the BGM box state second.
			return new RangeDecoder(crossBox.isSelected(), bgmBox.isSelected());
		}
		
		@Override
		public final void actionPerformed(final ActionEvent event) {
			if(event.getSource() == applyButton) {
				// Applying with nothing selected is handled like Cancel.
				if(!crossBox.isSelected() && !bgmBox.isSelected())
					Main.terminate();
				setVisible(false);
				dispose();
			} else if(event.getSource() == cancelButton) {
				Main.terminate();
				setVisible(false);
				dispose();
			}
		}
	
}
