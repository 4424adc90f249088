/*
 * Sends one mail over SMTP with JavaMail, either as plain text or as HTML. MailParams holds the
 * server, addresses, credentials and body, and getProperties turns host, port and auth flag into
 * session properties. Each send method builds an Authenticator only when validate is true. It then
 * opens a Session, builds a MimeMessage with one sender and one TO recipient, and calls
 * Transport.send. The call blocks until the server answers, so callers run it off the UI thread. A
 * MessagingException is printed and turned into false; success returns true.
 */
package com.nordatra.baiducam.legacy;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {
    /**
     * Only static members are used, so no instances are made.
     */
    private MailSender(){}

    public static class MailParams {
    	public String mailServerHost;
    	/**
    	 * Kept as a String because it is stored directly as a Properties value; 25 is the standard
    	 * SMTP port.
    	 */
    	public String mailServerPort = "25";
    	public String fromAddress;
    	public String toAddress;
    	//是否需要身份验证  
    	public boolean validate = false;
    	//验证使用的用户名
        public String userName;
        //验证使用的密码
        public String password;  
        //邮件主题
        public String subject;
        //邮件的文本内容
        public String content;
        //邮件附件的文件名
        public String[] attachFileNames;
        
        /**
         * Properties extends Hashtable, whose put throws NullPointerException on a null value, so
         * mailServerHost must be set before sending. "mail.smtp.auth" = "true" makes JavaMail log
         * in with the Authenticator passed to the session.
         */
        Properties getProperties(){
            Properties p = new Properties();  
            p.put("mail.smtp.host", this.mailServerHost);  
            p.put("mail.smtp.port", this.mailServerPort);  
            p.put("mail.smtp.auth", validate ? "true" : "false");  
            return p;  
        }  
	}
    
    /** 
     * 以文本格式发送邮件 
     * @param params 待发送的邮件的信息 
     */  
    public static boolean sendSimpleTextMail(final MailParams params){  
        //判断是否需要身份认证  
        Authenticator authenticator = null;  
        // This runs before the try, so a null host escapes as NullPointerException instead of
        // turning into false.
        Properties pro = params.getProperties();  
        //如果需要身份认证，则创建一个密码验证器    
        if (params.validate) {  
            // The authenticator reads params when the server asks for credentials, not when it is
            // built, so it uses the field values at send time.
            authenticator = new Authenticator() {  
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {  
                    return new PasswordAuthentication(params.userName, params.password);  
                }  
            };  
        }
        // 根据邮件会话属性和密码验证器构造一个发送邮件的session  
        Session sendMailSession = Session.getInstance(pro,authenticator);  
        // Malformed addresses make InternetAddress throw AddressException, a MessagingException,
        // so they also end in the false return.
        try {  
            // 根据session创建一个邮件消息  
            Message mailMessage = new MimeMessage(sendMailSession);  
            // 创建邮件发送者地址  
            Address from = new InternetAddress(params.fromAddress);  
            // 设置邮件消息的发送者  
            mailMessage.setFrom(from);  
            // 创建邮件的接收者地址，并设置到邮件消息中  
            Address to = new InternetAddress(params.toAddress);  
            mailMessage.setRecipient(Message.RecipientType.TO,to);  
            // 设置邮件消息的主题  
            mailMessage.setSubject(params.subject);  
            // 设置邮件消息发送的时间  
            mailMessage.setSentDate(new Date());  
            // 设置邮件消息的主要内容  
            String mailContent = params.content;  
            // setText stores the content as a plain-text body.
            mailMessage.setText(mailContent);  
            // 发送邮件  
            Transport.send(mailMessage);  
            // true only after Transport.send returns without throwing, meaning the server accepted
            // the message.
            return true;  
        } catch (MessagingException ex) {  
            // Failure reaches the caller only as the false return; the exception itself is just
            // printed.
            ex.printStackTrace();  
        }  
        return false;
    }  
      
    /** 
     * 以HTML格式发送邮件 
     * @param params 待发送的邮件信息 
     */  
    public static boolean sendSimpleHtmlMail(final MailParams params){  
        //判断是否需要身份认证  
        Authenticator authenticator = null;  
        // Same setup as sendSimpleTextMail, including the uncaught NullPointerException for a null
        // host.
        Properties pro = params.getProperties();
          
        //如果需要身份认证，则创建一个密码验证器    
        if (params.validate) {  
            authenticator = new Authenticator() {  
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {  
                    return new PasswordAuthentication(params.userName, params.password);  
                }  
            };  
        }
        // 根据邮件会话属性和密码验证器构造一个发送邮件的session  
        Session sendMailSession = Session.getInstance(pro,authenticator);  
        try {  
            // 根据session创建一个邮件消息  
            Message mailMessage = new MimeMessage(sendMailSession);  
            // 创建邮件发送者地址  
            Address from = new InternetAddress(params.fromAddress);  
            // 设置邮件消息的发送者  
            mailMessage.setFrom(from);  
            // 创建邮件的接收者地址，并设置到邮件消息中  
            Address to = new InternetAddress(params.toAddress);  
            // Message.RecipientType.TO属性表示接收者的类型为TO  
            mailMessage.setRecipient(Message.RecipientType.TO,to);  
            // 设置邮件消息的主题  
            mailMessage.setSubject(params.subject);  
            // 设置邮件消息发送的时间  
            mailMessage.setSentDate(new Date());
              
            // MimeMultipart类是一个容器类，包含MimeBodyPart类型的对象  
            Multipart mainPart = new MimeMultipart();  
            // 创建一个包含HTML内容的MimeBodyPart  
            BodyPart html = new MimeBodyPart();  
            // 设置HTML内容  
            html.setContent(params.content, "text/html; charset=utf-8");
            // The multipart holds exactly this one HTML part; the explicit utf-8 charset keeps
            // non-ASCII content intact.
            mainPart.addBodyPart(html);  
            // 将MimeMultipart对象设置为邮件内容  
            mailMessage.setContent(mainPart);  
            // 发送邮件  
            Transport.send(mailMessage);  
            // As with plain text, true means the server accepted the message.
            return true;  
        } catch (MessagingException ex) {  
            ex.printStackTrace();  
        }  
        return false;
    }  
}
