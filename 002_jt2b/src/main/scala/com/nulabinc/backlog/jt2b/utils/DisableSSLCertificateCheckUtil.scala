/*
 * Builds a TLS SSLContext whose only trust manager accepts every client and server chain without
 * checking and names no accepted issuers.
 */
package com.nulabinc.backlog.jt2b.utils

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import scala.util.Try

/**
 * For `disableSslVerify`: a TLS context that trusts every certificate.
 */
object DisableSSLCertificateCheckUtil {

  private val trustAll: X509TrustManager = new X509TrustManager {
    override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    override def getAcceptedIssuers: Array[X509Certificate]                               = Array.empty
  }

  def permissiveContext: Option[SSLContext] =
    // permissiveContext is a def, so each call makes a new context. Any failure to obtain or
    // initialise one gives None rather than an exception.
    Try {
      val context = SSLContext.getInstance("TLS")
      context.init(null, Array[TrustManager](trustAll), new SecureRandom)
      context
    }.toOption
}
