/*
 * Describes, for Retrofit, the client's POST calls to the finance server. Each method maps one
 * relative path to a Call whose reply is converted to ResultTask by the converter registered on
 * the Retrofit instance that builds it. Every method sends the same three headers, apiToken,
 * version and lastTask, so callers must have all three ready for every call. Flat edits are sent
 * as form fields, records with nested content as a serialized @Body object, and product or logo
 * uploads as multipart parts. Nothing reaches the network until the caller runs execute or enqueue
 * on the returned Call.
 */
package com.finance.ino.server

import com.finance.ino.server.body.AddDocument
import com.finance.ino.server.body.AddInvoice
import com.finance.ino.server.body.AddPayment
import com.finance.ino.server.body.AddReceive
import com.finance.ino.server.body.EditDocument
import com.finance.ino.server.body.EditInvoice
import com.finance.ino.server.body.EditPayment
import com.finance.ino.server.body.EditReceive
import com.finance.ino.server.body.Shareholder
import com.finance.ino.server.result.ResultTask

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit.create generates the implementation, and the interface keeps no state of its own. Each
 * returned Call can run only once: a second execute or enqueue on the same Call throws, so a retry
 * needs call.clone(). Paths have no leading slash, so they are appended to the path of the base
 * URL instead of replacing it, and Retrofit requires that base URL to end with a slash. The Accept
 * header asks for a JSON reply on every method, and the reply is always read as ResultTask.
 */
interface TaskApiService {

    /**
     * This is the only method whose lastTask header is a String rather than a Long, and the only
     * one that takes no fields and no body besides deleteBusinessLogo. Header values are written
     * with toString, so version 3 goes out as "version: 3".
     */
    @Headers("Accept: application/json")
    @POST("get_data")
    fun getData(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: String
    ): Call<ResultTask>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add_account")
    fun addAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("parent_id") parentId: Long,
        @Field("detail_type") detailType: Int
    ): Call<ResultTask>

    /**
     * Takes the same fields as addAccount plus edit_id, which selects the record. All parameters
     * are non-null Kotlin types, and Retrofit omits a field only when its value is null, so every
     * key is always sent.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("edit_account")
    fun editAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("name") name: String,
        @Field("parent_id") parentId: Long,
        @Field("detail_type") detailType: Int
    ): Call<ResultTask>

    /**
     * Sends a single id field, written in decimal, so id 7 becomes the body id=7.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_account")
    fun deleteAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Has exactly the same signature as deleteAccount and differs only in path, so the compiler
     * cannot catch a call to the wrong one of the two.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_first_account")
    fun deleteFirstAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends both edit_id and id, plus debit_price and credit_price as Long values. A Long holds no
     * fraction, so any fractional amount must be turned into a whole number before the call.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_account")
    fun setFirstAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("id") id: Long,
        @Field("debit_price") debitPrice: Long,
        @Field("credit_price") creditPrice: Long
    ): Call<ResultTask>

    /**
     * Has the fields of setFirstAccount without edit_id. The two prices are again whole Long
     * values.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_capital_account")
    fun setFirstCapitalAccount(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long,
        @Field("debit_price") debitPrice: Long,
        @Field("credit_price") creditPrice: Long
    ): Call<ResultTask>

    /**
     * Ten String fields and the Long group_id all have non-null types, so a caller with no value
     * must still pass a string, and the key is always present in the body.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add_contact")
    fun addContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("national_id") nationalId: String,
        @Field("registration_number") registrationNumber: String,
        @Field("economic_code") economicCode: String,
        @Field("phone") phone: String,
        @Field("area") area: String,
        @Field("city") city: String,
        @Field("postal_code") postalCode: String,
        @Field("address") address: String,
        @Field("memo") memo: String,
        @Field("group_id") groupId: Long
    ): Call<ResultTask>

    /**
     * Takes the field list of addContact with edit_id added first. Retrofit adds form fields in
     * parameter order, so the body keeps this order.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("edit_contact")
    fun editContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("name") name: String,
        @Field("national_id") nationalId: String,
        @Field("registration_number") registrationNumber: String,
        @Field("economic_code") economicCode: String,
        @Field("phone") phone: String,
        @Field("area") area: String,
        @Field("city") city: String,
        @Field("postal_code") postalCode: String,
        @Field("address") address: String,
        @Field("memo") memo: String,
        @Field("group_id") groupId: Long
    ): Call<ResultTask>

    /**
     * Sends only the contact id, in the same form shape as the other delete methods.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_contact")
    fun deleteContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Has the same signature as hideContact. Only the path tells the two apart.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("show_contact")
    fun showContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends the contact id alone. The body is the same as for showContact, and the path alone
     * differs.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("hide_contact")
    fun hideContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Has the same signature as unpinContact, so the choice of method is the whole difference
     * between the two requests.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("pin_contact")
    fun pinContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends only the id, the mirror of pinContact.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("unpin_contact")
    fun unpinContact(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * type is an Int code sent as its decimal string. Nothing on this side checks which values are
     * valid.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add_group")
    fun addGroup(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("type") type: Int
    ): Call<ResultTask>

    /**
     * Sends edit_name and name as two separate form keys besides edit_id. Retrofit neither merges
     * them nor drops either one, so both always reach the server.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("edit_group")
    fun editGroup(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("edit_name") editName: String,
        @Field("name") name: String
    ): Call<ResultTask>

    /**
     * Sends only the group id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_group")
    fun deleteGroup(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    @Headers("Accept: application/json")
    @POST("add_document")
    fun addDocument(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: AddDocument
    ): Call<ResultTask>

    /**
     * Uses the same body path as addDocument, with an EditDocument object. Any id of the record
     * being edited must be carried inside that object, because the method has no separate field
     * for it.
     */
    @Headers("Accept: application/json")
    @POST("edit_document")
    fun editDocument(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: EditDocument
    ): Call<ResultTask>

    /**
     * Goes back to form encoding, with the id as its only field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_document")
    fun deleteDocument(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Serializes the AddInvoice object whole into the body through the converter, as addDocument
     * does.
     */
    @Headers("Accept: application/json")
    @POST("add_invoice")
    fun addInvoice(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: AddInvoice
    ): Call<ResultTask>

    /**
     * Sends an EditInvoice object as the whole body. Like the other edit methods that use a body,
     * it has no separate edit_id field.
     */
    @Headers("Accept: application/json")
    @POST("edit_invoice")
    fun editInvoice(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: EditInvoice
    ): Call<ResultTask>

    /**
     * Sends only the invoice id as a form field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_invoice")
    fun deleteInvoice(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends an AddPayment object as the body, serialized by the converter.
     */
    @Headers("Accept: application/json")
    @POST("add_payment")
    fun addPayment(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: AddPayment
    ): Call<ResultTask>

    /**
     * Sends an EditPayment object as the body, the counterpart of addPayment.
     */
    @Headers("Accept: application/json")
    @POST("edit_payment")
    fun editPayment(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: EditPayment
    ): Call<ResultTask>

    /**
     * Sends only the payment id as a form field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_payment")
    fun deletePayment(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends an AddReceive object as the body, serialized by the converter.
     */
    @Headers("Accept: application/json")
    @POST("add_receive")
    fun addReceive(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: AddReceive
    ): Call<ResultTask>

    /**
     * Sends an EditReceive object as the body, the counterpart of addReceive.
     */
    @Headers("Accept: application/json")
    @POST("edit_receive")
    fun editReceive(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: EditReceive
    ): Call<ResultTask>

    /**
     * Sends only the id as a form field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_receive")
    fun deleteReceive(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * image is a plain text form field here. It is not a file part like the one in addProduct.
     * type is sent as an Int code. branch, account_no and card_no are strings, so any leading
     * zeros in them are kept.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add_source")
    fun addSource(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("image") image: String,
        @Field("type") type: Int,
        @Field("branch") branch: String,
        @Field("account_no") accountNo: String,
        @Field("card_no") cardNo: String
    ): Call<ResultTask>

    /**
     * Takes the fields of addSource with edit_id added first. All keys are always sent, because
     * none of the types is nullable.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("edit_source")
    fun editSource(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("name") name: String,
        @Field("image") image: String,
        @Field("type") type: Int,
        @Field("branch") branch: String,
        @Field("account_no") accountNo: String,
        @Field("card_no") cardNo: String
    ): Call<ResultTask>

    /**
     * Sends only the source id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_source")
    fun deleteSource(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends the source id and a whole-number price.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_source")
    fun setFirstSource(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long,
        @Field("price") price: Long
    ): Call<ResultTask>

    /**
     * Sends the transfer header fields number, date, price and description, then two matching
     * groups, origin and destination. Each group has a type, a source id, a wage price and a
     * reference. date is a Long, not a formatted string, so whatever unit the caller uses is
     * passed through unchanged.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add_transfer")
    fun addTransfer(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("number") number: Long,
        @Field("date") date: Long,
        @Field("price") price: Long,
        @Field("description") description: String,
        @Field("origin_type") originType: Int,
        @Field("origin_source_id") originSourceId: Long,
        @Field("origin_wage_price") originWagePrice: Long,
        @Field("origin_reference") originReference: String,
        @Field("destination_type") destinationType: Int,
        @Field("destination_source_id") destinationSourceId: Long,
        @Field("destination_wage_price") destinationWagePrice: Long,
        @Field("destination_reference") destinationReference: String
    ): Call<ResultTask>

    /**
     * Takes the fields of addTransfer with edit_id first. Every origin and destination field must
     * be supplied again, even when it is unchanged.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("edit_transfer")
    fun editTransfer(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("edit_id") editId: Long,
        @Field("number") number: Long,
        @Field("date") date: Long,
        @Field("price") price: Long,
        @Field("description") description: String,
        @Field("origin_type") originType: Int,
        @Field("origin_source_id") originSourceId: Long,
        @Field("origin_wage_price") originWagePrice: Long,
        @Field("origin_reference") originReference: String,
        @Field("destination_type") destinationType: Int,
        @Field("destination_source_id") destinationSourceId: Long,
        @Field("destination_wage_price") destinationWagePrice: Long,
        @Field("destination_reference") destinationReference: String
    ): Call<ResultTask>

    /**
     * Sends only the transfer id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_transfer")
    fun deleteTransfer(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Has the same signature as setFirstContactCredit. Only the path tells the two apart, so a
     * swapped call still compiles.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_contact_debit")
    fun setFirstContactDebit(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long,
        @Field("price") price: Long
    ): Call<ResultTask>

    /**
     * Sends the contact id and a Long price, the mirror of setFirstContactDebit.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_contact_credit")
    fun setFirstContactCredit(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long,
        @Field("price") price: Long
    ): Call<ResultTask>

    /**
     * Sends only the product id as a form field. Product creation and editing use multipart
     * instead.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_product")
    fun deleteProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Has the same signature as hideProduct. Only the path differs.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("show_product")
    fun showProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends only the product id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("hide_product")
    fun hideProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends the product id alone, the mirror of unpinProduct.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("pin_product")
    fun pinProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends only the product id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("unpin_product")
    fun unpinProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * amount is a Double, while price and total are Long values. Retrofit writes a Double with
     * toString, so 2.5 goes out as amount=2.5, 3.0 as amount=3.0, and 1.0E7 in exponent form.
     * total is passed as given and is not computed from amount and price here.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_product_inventory")
    fun setFirstProductInventory(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long,
        @Field("amount") amount: Double,
        @Field("price") price: Long,
        @Field("total") total: Long
    ): Call<ResultTask>

    /**
     * Sends only the id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_first_product_inventory")
    fun deleteFirstProductInventory(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * bank, bank_img and branch are all text fields, so no image file is uploaded by this call.
     * cheque_date is a Long, passed through unchanged like the other dates here.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_rec_cheque")
    fun setFirstRecCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("contact_id") contactId: Long,
        @Field("cheque_date") chequeDate: Long,
        @Field("price") price: Long,
        @Field("cheque_no") chequeNo: String,
        @Field("bank") bank: String,
        @Field("bank_img") bankImg: String,
        @Field("branch") branch: String
    ): Call<ResultTask>

    /**
     * Names the bank by the numeric bank_id, whereas setFirstRecCheque sends bank as text. The
     * payee is the text field pay_to.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_pay_cheque")
    fun setFirstPayCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("bank_id") bankId: Long,
        @Field("cheque_date") chequeDate: Long,
        @Field("price") price: Long,
        @Field("pay_to") payTo: String,
        @Field("cheque_no") chequeNo: String
    ): Call<ResultTask>

    /**
     * Sends only the id, under the key id rather than cheque_id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_first_rec_cheque")
    fun deleteFirstRecCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Sends only the id, as deleteFirstRecCheque does.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("delete_first_pay_cheque")
    fun deleteFirstPayCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * Uses the key cheque_id rather than id, unlike the delete methods above.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("normal_receive_cheque")
    fun normalReceiveCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long
    ): Call<ResultTask>

    /**
     * Sends the cheque, the source, a Long collect_date and a text reference.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("collect_receive_cheque")
    fun collectReceiveCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long,
        @Field("source_id") sourceId: Long,
        @Field("collect_date") collectDate: Long,
        @Field("reference") reference: String
    ): Call<ResultTask>

    /**
     * Adds collected_type, an Int code, and a wage_price next to the pass_date. Both numbers are
     * sent in decimal.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("pass_receive_cheque")
    fun passReceiveCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long,
        @Field("source_id") sourceId: Long,
        @Field("collected_type") collectedType: Int,
        @Field("pass_date") passDate: Long,
        @Field("wage_price") wagePrice: Long
    ): Call<ResultTask>

    /**
     * Sends only cheque_id, the payment counterpart of normalReceiveCheque.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("normal_payment_cheque")
    fun normalPaymentCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long
    ): Call<ResultTask>

    /**
     * Sends cheque_id and a Long pass_date, with no source or wage fields, unlike
     * passReceiveCheque.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("pass_payment_cheque")
    fun passPaymentCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long,
        @Field("pass_date") passDate: Long
    ): Call<ResultTask>

    /**
     * Unlike passReceiveCheque, it has no source_id or collected_type. It sends just the date and
     * the wage.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("pass_collected_receive_cheque")
    fun passCollectedReceiveCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long,
        @Field("pass_date") passDate: Long,
        @Field("wage_price") wagePrice: Long
    ): Call<ResultTask>

    /**
     * Sends a Long back_date with a free-text description.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("back_receive_cheque")
    fun backReceiveCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("cheque_id") chequeId: Long,
        @Field("back_date") backDate: Long,
        @Field("description") description: String
    ): Call<ResultTask>

    /**
     * Takes every field of setFirstRecCheque, plus bank_id and collect_date. That makes it the
     * widest cheque form in this interface.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_first_collect_cheque")
    fun setFirstCollectCheque(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("contact_id") contactId: Long,
        @Field("cheque_date") chequeDate: Long,
        @Field("price") price: Long,
        @Field("cheque_no") chequeNo: String,
        @Field("bank") bank: String,
        @Field("bank_img") bankImg: String,
        @Field("branch") branch: String,
        @Field("bank_id") bankId: Long,
        @Field("collect_date") collectDate: Long
    ): Call<ResultTask>

    @Multipart
    @Headers("Accept: application/json")
    @POST("add_product")
    fun addProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Part("name") name: RequestBody,
        @Part("barcode") barcode: RequestBody,
        @Part("purchase_price") purchasePrice: RequestBody,
        @Part("sales_price") salesPrice: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part("unit") unit: RequestBody,
        @Part("type") type: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<ResultTask>

    /**
     * Here edit_id is a RequestBody, not a Long, so it has to be wrapped like the other parts. The
     * nullable image lets an edit leave the picture out of the request.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("edit_product")
    fun editProduct(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Part("edit_id") editId: RequestBody,
        @Part("name") name: RequestBody,
        @Part("barcode") barcode: RequestBody,
        @Part("purchase_price") purchasePrice: RequestBody,
        @Part("sales_price") salesPrice: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part("unit") unit: RequestBody,
        @Part("type") type: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<ResultTask>

    /**
     * Includes an owner field that updateBusinessInformation does not send. icon is a text field,
     * not a file.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_business_information_start")
    fun updateBusinessInformationStart(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("owner") owner: String,
        @Field("national_id") nationalId: String,
        @Field("economic_code") economicCode: String,
        @Field("registration_number") registrationNumber: String,
        @Field("area") area: String,
        @Field("city") city: String,
        @Field("postal_code") postalCode: String,
        @Field("address") address: String,
        @Field("phone") phone: String,
        @Field("icon") icon: String
    ): Call<ResultTask>

    /**
     * Has the same fields as updateBusinessInformationStart without owner. The logo file goes
     * through updateBusinessLogo instead.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_business_information")
    fun updateBusinessInformation(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("national_id") nationalId: String,
        @Field("economic_code") economicCode: String,
        @Field("registration_number") registrationNumber: String,
        @Field("area") area: String,
        @Field("city") city: String,
        @Field("postal_code") postalCode: String,
        @Field("address") address: String,
        @Field("phone") phone: String,
        @Field("icon") icon: String
    ): Call<ResultTask>

    /**
     * Sends only the invoice id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("change_invoice_checkout")
    fun changeInvoiceCheckout(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("id") id: Long
    ): Call<ResultTask>

    /**
     * image is non-null here, so the file part is always present, unlike the optional part in
     * addProduct and editProduct.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("update_business_logo")
    fun updateBusinessLogo(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Part image: MultipartBody.Part
    ): Call<ResultTask>

    @Headers("Accept: application/json")
    @POST("delete_business_logo")
    fun deleteBusinessLogo(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long
    ): Call<ResultTask>

    /**
     * Sends five separate sign strings, sign1 to sign5, with an Int sign_location, a title and a
     * subtitle.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_invoice_print")
    fun updateInvoicePrint(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("title") title: String,
        @Field("sign_location") signLocation: Int,
        @Field("sign1") sign1: String,
        @Field("sign2") sign2: String,
        @Field("sign3") sign3: String,
        @Field("sign4") sign4: String,
        @Field("sign5") sign5: String,
        @Field("subtitle") subtitle: String
    ): Call<ResultTask>

    /**
     * Uses the same field set as updateInvoicePrint under a different path, so the compiler cannot
     * tell the two apart.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_pre_invoice_print")
    fun updatePreInvoicePrint(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("title") title: String,
        @Field("sign_location") signLocation: Int,
        @Field("sign1") sign1: String,
        @Field("sign2") sign2: String,
        @Field("sign3") sign3: String,
        @Field("sign4") sign4: String,
        @Field("sign5") sign5: String,
        @Field("subtitle") subtitle: String
    ): Call<ResultTask>

    /**
     * Matches updateInvoicePrint but adds an Int paper_type after sign_location.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_document_print")
    fun updateDocumentPrint(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("title") title: String,
        @Field("sign_location") signLocation: Int,
        @Field("paper_type") paperType: Int,
        @Field("sign1") sign1: String,
        @Field("sign2") sign2: String,
        @Field("sign3") sign3: String,
        @Field("sign4") sign4: String,
        @Field("sign5") sign5: String,
        @Field("subtitle") subtitle: String
    ): Call<ResultTask>

    /**
     * type is an Int code. The client does not check which values are accepted.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("clean_all_data")
    fun cleanAllData(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("type") type: Int
    ): Call<ResultTask>

    /**
     * Sends a single Long date, unchanged.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_start_year_date")
    fun updateStartYearDate(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("date") date: Long
    ): Call<ResultTask>

    /**
     * Has the same shape as updateStartYearDate, and only the path differs.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_end_year_date")
    fun updateEndYearDate(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("date") date: Long
    ): Call<ResultTask>

    /**
     * The Kotlin parameter is named value, but it goes out under the form key type. A rename has
     * to keep the annotation string.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_warehouse_type")
    fun updateWarehouseType(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("type") value: Int
    ): Call<ResultTask>

    /**
     * Sends a generic name and value pair, both as strings. A numeric or boolean setting must be
     * turned into text by the caller.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("update_preference")
    fun updatePreference(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Field("name") name: String,
        @Field("value") value: String
    ): Call<ResultTask>

    /**
     * Sends the Shareholder object, despite the parameter name list, as the whole serialized body.
     * The converter decides its shape.
     */
    @Headers("Accept: application/json")
    @POST("set_shareholder")
    fun setShareholder(
        @Header("apiToken") apiToken: String,
        @Header("version") version: Int,
        @Header("lastTask") lastTask: Long,
        @Body list: Shareholder
    ): Call<ResultTask>
}
