package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.X509Manager;

import java.util.Objects;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Node;

/**
 * Валідаційний контекст
 */
public class XadesValidateContext extends DOMValidateContext {

	  private final X509Manager x509Mgr;
	 
	  /**
	   * Конструктор
	   * @param x509Mgr - об'єкт управління сертифікатами
	   * @param ks
	   * @param node - підписаний елемент для верифікації
	   */
	  public XadesValidateContext (X509Manager x509Mgr, KeySelector ks, Node node) {
	    super(ks, node);
	    // This constructor requires a certificate manager.
	    this.x509Mgr = Objects.requireNonNull(x509Mgr, "x509Mgr cannot be null.");
	  }

	  /**
	   * Конструктор
	   * @param node - підписаний елемент для верифікації
	   */	  
	  public XadesValidateContext (Node node) {
		// The key selector always returns null, so no key is chosen through it.
		super(new KeySelector() {
			@Override
			public KeySelectorResult select(
					javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo,
					KeySelector.Purpose purpose,
					AlgorithmMethod method,
					XMLCryptoContext context)
					throws KeySelectorException {
				return null; // ключ тут не вибирається
			}
		}, node);
		// Without a manager, getxX509Mgr() returns null; callers must allow for that.
		this.x509Mgr = null;	  	
	  }
	  
	  /**
	   * Повернути управлінця сертифікатами
	   * @return
	   */
	 public X509Manager getxX509Mgr() { return x509Mgr; }

}
