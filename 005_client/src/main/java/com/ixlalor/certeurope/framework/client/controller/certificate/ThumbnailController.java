/*
 * Drives a compact certificate card. Setters fill labels for subject, issuer, roles and expiry,
 * and a click anywhere on the card passes the stored certificate to a callback. setStrategies
 * translates through the delegate, so setDelegate must be called first, and setClickCallback must
 * be called before the card can be clicked.
 */
package com.ixlalor.certeurope.framework.client.controller.certificate;

import com.google.common.base.Joiner;
import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class ThumbnailController implements Initializable {

    @FXML
    AnchorPane mainPane;

    @FXML
    private Label subjectDN;

    @FXML
    private Label issuerDN;

    @FXML
    private Label strategies;

    @FXML
    private Label notAfter;

    private X509Certificate certificate;

    private Consumer<X509Certificate> clickCallback;

    private ApplicationDelegate delegate;

    public void setDelegate(ApplicationDelegate delegate) {
        this.delegate = delegate;
    }

    /*
     * (non-Javadoc)
     *
     * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // initialize runs after FXML injection, so mainPane is set here, and the click handler is
        // registered once.
        mainPane.setOnMouseClicked(e -> handleClick());
    }

    public void setSubjectDN(String dn) {
        subjectDN.setText(dn);
    }

    public void setIssuerDN(String dn) {
        issuerDN.setText(dn);
    }

    /**
     * Derives role labels from usage pairs. clientAuth together with DIGITAL_SIGNATURE gives
     * authentication, and emailProtection together with NON_REPUDIATION gives signature. Both
     * roles can apply, shown in that order and separated by a comma. With neither, the label is
     * empty.
     */
    public void setStrategies(Set<CertificateUtil.ExtendedKeyUsage> extendedKeyUsages, Set<CertificateUtil.KeyUsage> usages) {
        List<String> roles = new ArrayList<>();
        if (extendedKeyUsages.contains(CertificateUtil.ExtendedKeyUsage.clientAuth) && usages.contains(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE)) {
            roles.add(delegate.getI18nService().translate("certificate.role.authentication"));
        }
        if (extendedKeyUsages.contains(CertificateUtil.ExtendedKeyUsage.emailProtection) && usages.contains(CertificateUtil.KeyUsage.NON_REPUDIATION)) {
            roles.add(delegate.getI18nService().translate("certificate.role.signature"));
        }
        this.strategies.setText(Joiner.on(", ").join(roles));
    }

    public void setNotAfter(Date notAfter) {
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // The French prefix is fixed and not translated, and a new formatter is created on each
        // call.
        this.notAfter.setText("Valide jusqu'au " + format.format(notAfter));
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setClickCallback(Consumer<X509Certificate> callback) {
        this.clickCallback = callback;
    }

    /**
     * The stored certificate is passed even if setCertificate was never called. Without a
     * callback, accept throws a NullPointerException.
     */
    public void handleClick() {
        System.out.println("click");
        this.clickCallback.accept(certificate);
    }
}
