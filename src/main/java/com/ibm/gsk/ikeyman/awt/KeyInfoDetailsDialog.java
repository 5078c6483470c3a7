/*
 * The constructor builds the text once, through getDetails, and shows it read-only in a monospaced
 * area; OK disposes the dialog, so setVisible on this modal dialog returns to the caller.
 * getDetails prints the certificate chain when the item has a certificate and a chain. Otherwise
 * it prints the request item, ending with its PEM block, and with neither it gives empty text.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.CertificateRequestItem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Modal dialog with the full text of a key item: each certificate of its chain, or its
 * certificate request.
 */
public class KeyInfoDetailsDialog extends JDialog implements ActionListener
{
	public KeyInfoDetailsDialog(JFrame owner, String title, KeyItem keyItem)
	{
		super(owner, title, true);
		KMUtil.debugMsg("KeyInfoDetailsDialog::KeyInfoDetailsDialog() 0000, title=" + title);
		JTextArea text = new JTextArea(getDetails(keyItem), 25, 80);
		text.setFont(Ikeyman.defaultMonospacedFont);
		text.setEditable(false);
		// With the caret at 0 the scroll pane opens on the first line rather than the end of the
		// text.
		text.setCaretPosition(0);

		KMButton okButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_OK"));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e)
	{
		if ("OK".equals(e.getActionCommand()))
			dispose();
	}

	static String getDetails(KeyItem ki)
	{
		StringBuffer sb = new StringBuffer();
		Vector chain = ki.getCertificateChain();
		// Each chain element is parsed again by the platform factory, and the text of the
		// resulting X509Certificate is appended; a failure ends the loop but keeps the
		// certificates already appended. This branch always returns, so a request is never printed
		// after a chain.
		if (ki.hasCertificate() && chain != null)
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				for (int i = 0; i < chain.size(); i++)
					sb.append(cf.generateCertificate(new ByteArrayInputStream(
						((CertificateItem)chain.elementAt(i)).getEncoded())).toString()).append('\n');
			}
			catch (Exception e)
			{
				KMUtil.debugMsg("KeyInfoDetailsDialog::getDetails() 8010, " + e);
			}
			return sb.toString();
		}
		CertificateRequestItem reqItem = ki.getCertificateRequestItem();
		if (reqItem == null)
			return "";
		try
		{
			// A parse failure leaves only the lines appended so far, but the PEM block after the
			// catch is still written from the request item's encoding.
			PKCS10CertificationRequest req = new PKCS10CertificationRequest(reqItem.getEncoded());
			sb.append("Subject: ").append(req.getSubject()).append('\n');
			sb.append("Signature Algorithm: ").append(reqItem.getSigAlgorithmIdOIDName())
				.append(" (").append(reqItem.getSigAlgorithmIdOID()).append(")\n");
			sb.append("Fingerprint: ").append(reqItem.getFingerPrint()).append('\n');
			sb.append("Public Key: ").append(new JcaPKCS10CertificationRequest(req).getPublicKey()).append('\n');
			Attribute[] attrs = req.getAttributes();
			for (int i = 0; i < attrs.length; i++)
				sb.append("Attribute ").append(attrs[i].getAttrType()).append(": ")
					.append(attrs[i].getAttrValues()).append('\n');
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("KeyInfoDetailsDialog::getDetails() 8000, " + e);
		}
		// The MIME encoder breaks the Base64 text into lines of 64 characters joined by "\n"; for
		// example a 96-byte request gives 128 characters on two lines.
		sb.append("\n-----BEGIN NEW CERTIFICATE REQUEST-----\n")
			.append(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(reqItem.getEncoded()))
			.append("\n-----END NEW CERTIFICATE REQUEST-----\n");
		return sb.toString();
	}
}
