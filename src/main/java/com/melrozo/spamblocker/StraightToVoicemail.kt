package com.melrozo.spamblocker

import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import android.telecom.PhoneAccount

import org.renlebex.truly_hide_block.HideBlock

/**
 * Call-screening service. Decides, per incoming call:
 *   - Hidden/blocked by HideBlock                 -> silence or block
 *   - Not spam, busy mode on                      -> straight to voicemail
 *   - Known spam                                  -> the action configured for it
 *   - Matching a straight-to-voicemail rule       -> voicemail
 *   - Everything else                             -> let it ring
 */
class StraightToVoicemail : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        var response = CallResponse.Builder().build()
        // Every path must call respondToCall exactly once. Outgoing calls get the default
        // response, which lets them through.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            respondToCall(details, response); return
        }
        val now = System.currentTimeMillis()
        // Only tel: handles yield a number. Other schemes and withheld callers give null.
        // Uri.decode turns escapes such as %2B back into +.
        val number = details.handle?.takeIf { it.scheme == PhoneAccount.SCHEME_TEL }
            ?.schemeSpecificPart?.let { Uri.decode(it) }
        // If the spam check fails, the call is treated as non-spam and allowed.
        val verdict = try {
            SpamFilter.decide(this, details, number)
        } catch (e: Exception) {
            SpamFilter.Verdict(SpamFilter.Action.ALLOW, null, null)
        }

        // A HideBlock failure counts as no decision, and screening continues.
        val hb = try {
            HideBlock.onCall(this, number, now, verdict.spam)
        } catch (e: Exception) {
            null
        }

        if (hb == "block") {
            // Disallow + reject, with no call log entry or notification.
            respondToCall(details, CallResponse.Builder()
                .setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(true).setSkipNotification(true).build())
            return
        }
        if (hb == "hide") {
            // Let the call through, but silently.
            respondToCall(details, CallResponse.Builder().setSilenceCall(true).build())
            return
        }

        // Busy mode: a non-spam caller with a real number goes straight to voicemail.
        val digits = number?.let { AutoReply.digits(it) } ?: ""
        // Seven or more digits implies number is non-null, so number!! below cannot throw.
        if (!verdict.spam && digits.length >= 7 && AutoReply.busyOn(this)) {
            // The response goes out before the caller lookup, so the decision doesn't wait on it.
            respondToCall(details, respond(SpamFilter.Action.VOICEMAIL))
            val identity = try {
                CallerId.identify(this, details, number)
            } catch (e: Exception) {
                CallerId.Identity(null, false)
            }
            CallerId.writeLast(this, number, identity, null, now)
            AutoReply.busy(this, number!!, identity.name, now)
            return
        }

        // True when the call is kept from ringing (voicemail or block).
        val diverted: Boolean
        if (verdict.spam) {
            // Spam set to ALLOW or SILENCE still rings, so it counts as not diverted and is
            // watched for a missed outcome.
            diverted = verdict.action == SpamFilter.Action.VOICEMAIL || verdict.action == SpamFilter.Action.BLOCK
            response = respond(verdict.action)
        } else if (sendAway(number)) {
            response = respond(SpamFilter.Action.VOICEMAIL)
            diverted = true
        } else {
            diverted = false
        }
        respondToCall(details, response)
        val identity = try {
            CallerId.identify(this, details, number)
        } catch (e: Exception) {
            CallerId.Identity(null, false)
        }
        val name = identity.name
        // The spam alert is shown only when the spam call still rings.
        val showAlert = verdict.spam && (verdict.action == SpamFilter.Action.ALLOW || verdict.action == SpamFilter.Action.SILENCE)
        // A call that still rings gets the live caller banner; spam it rings for carries the reason.
        if (!diverted && number != null) CallerId.ringing(this, number, identity, if (showAlert) verdict.reason else null)
        CallerId.writeLast(this, number, identity, if (verdict.spam) verdict.reason else null, now)
        // Spam that is simply allowed is not logged.
        if (verdict.spam && verdict.action != SpamFilter.Action.ALLOW) SpamFilter.log(this, number, name, verdict, now)
        AutoReply.called(this, number, name, now, diverted, "screening", verdict.spam)
        // Diverted calls were already reported as missed above. Only ringing calls are left for
        // MissedCalls to judge.
        if (!diverted) MissedCalls.watch(this, number, name, now, verdict.spam)
    }

    private fun respond(action: SpamFilter.Action) = when (action) {
        SpamFilter.Action.ALLOW ->
            CallResponse.Builder().build()
        SpamFilter.Action.SILENCE ->
            CallResponse.Builder().setSilenceCall(true).build()
        // Unlike BLOCK, voicemail keeps the call log entry and the notification.
        SpamFilter.Action.VOICEMAIL ->
            CallResponse.Builder().setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(false).setSkipNotification(false).build()
        SpamFilter.Action.BLOCK ->
            CallResponse.Builder().setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(true).setSkipNotification(true).build()
    }

    /** Should an inbound call go straight to voicemail (rather than ring)? With the "all callers"
     *  rule on, every inbound call does; a withheld number follows the withheld rule; otherwise
     *  a listed number or (if enabled) a number not in the contacts is sent away. */
    private fun sendAway(number: String?): Boolean {
        val f = AutoReply.straightRules(this)
        if (f.all) return true
        val digits = number?.let { AutoReply.digits(it) } ?: ""
        // No digits covers withheld callers and numbers made of no digits. Both follow the
        // withheld rule.
        if (digits.isEmpty()) return f.withheld
        if (f.people && digits in AutoReply.straightNumbers(this)) return true
        if (f.notInContacts && number?.let { !AutoReply.inContacts(this, it) } == true) return true
        return false
    }
}
