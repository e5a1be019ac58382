/*
 * Declares the localized message texts for this package, each method's Russian text coming from
 * its RuString annotation. The shared Messages constant is the instance LocalizableFactory builds
 * from this interface.
 */
package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * Localized messages.
 */
@Localizable
public interface IMessageList {

	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@RuString("Неожиданное исключение в процессе подписки на тело ответа.")
	String exceptionIsNotExpectedDuringSubscription();

	/**
	 * The text begins with the {0} placeholder, so the message argument is placed ahead of the
	 * fixed sentence.
	 */
	@RuString("{0} Не удалось обработать запрос.")
	String failedToProcessRequest(String message);

	@RuString("Исключение в прикладном коде обработки запроса.")
	String requestProcessingFunctionFailure();

	@RuString("Канал передачи ответа закрыт. Возможно, произошло отключение клиента.")
	String channelClosed();
	
	@RuString("Не удалось отправить ответ после отмены не запущенного в обработку запроса.")
	String failedToWriteResponseOnCancellation();
	
}
