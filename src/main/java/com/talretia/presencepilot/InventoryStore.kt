/*
 * Keeps a local inventory ledger: a server stock snapshot stored as one JSON value, plus a table
 * of signed movement events waiting to be uploaded. Reads project the snapshot forward by
 * replaying the still-PENDING events oldest first, so balances and asset states include unsent
 * local movements. save checks a movement against the operator session, permissions, item, asset
 * and transfer rules, then appends a signed event inside a database transaction. Sync is expected
 * to send pending(), pass the server results to acknowledge(), then install a fresh snapshot with
 * apply(). acknowledge raises a reconcile flag that blocks save until apply clears it, and all
 * access locks on the shared store object.
 */
package com.talretia.presencepilot

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

class InventoryStore(context:Context,private val store:LocalStore=LocalStore.get(context)){
  private val vault=Vault(context)
  /**
   * Returns the named snapshot array as a list of objects; a missing snapshot or a missing key
   * gives an empty list. The lock covers only reading and parsing, and the list is built after the
   * lock is released.
   */
  fun array(name:String)=synchronized(store){JSONObject(store.get("inventory","{}")).optJSONArray(name)?:JSONArray()}.let{a->(0 until a.length()).map{a.getJSONObject(it)}}
  /**
   * The snapshot write and the flag reset commit together, so the reconcile flag cannot be cleared
   * unless the new snapshot also lands.
   */
  fun apply(snapshot:JSONObject)=synchronized(store){store.db.beginTransaction();try{store.set("inventory",snapshot.toString());store.set("inventoryReconcileRequired","false");store.db.setTransactionSuccessful()}finally{store.db.endTransaction()}}
  /**
   * Returns the first active operator row that matches both person and zone, or null; save reads
   * its version and can_adjust fields.
   */
  fun permission(person:String,zone:String)=array("operators").firstOrNull{it.optString("employee_id")==person&&it.optString("zone_id")==zone&&it.optBoolean("active")}
  /**
   * Returns at most 100 pending events, oldest insertion first. Each pairs the stored payload
   * string with its signature, so the bytes sent are the same bytes that were signed.
   */
  fun pending():JSONArray{val out=JSONArray();synchronized(store){store.db.rawQuery("SELECT payload,signature FROM inventory_events WHERE disposition='PENDING' ORDER BY rowid LIMIT 100",null).use{while(it.moveToNext())out.put(JSONObject().put("payload",it.getString(0)).put("signature",it.getString(1)))}};return out}
  fun pendingCount()=synchronized(store){store.db.rawQuery("SELECT count(*) FROM inventory_events WHERE disposition='PENDING'",null).use{it.moveToFirst();it.getInt(0)}}
  /**
   * Each ack needs an id and a disposition. A null id throws before the transaction is marked
   * successful, so every update in the batch rolls back.
   */
  fun acknowledge(acks:JSONArray)=synchronized(store){
    store.db.beginTransaction()
    try{
      for(i in 0 until acks.length()){
        val a=acks.getJSONObject(i)
        if(a.isNull("id"))throw IllegalStateException("An inventory record failed signature validation. Contact Admin.")
        store.db.execSQL("UPDATE inventory_events SET disposition=?,reason=? WHERE id=?",arrayOf(a.getString("disposition"),a.optString("reason"),a.getString("id")))
      }
      // Any acknowledgement requires a fresh stock snapshot before new movements are saved.
      if(acks.length()>0)store.set("inventoryReconcileRequired","true")
      store.db.setTransactionSuccessful()
    }finally{store.db.endTransaction()}
  }
  /**
   * Newest first; each entry is the parsed payload with its current disposition and reason merged
   * in.
   */
  fun history():List<JSONObject>{
    val out=ArrayList<JSONObject>()
    synchronized(store){store.db.rawQuery("SELECT payload,disposition,reason FROM inventory_events ORDER BY rowid DESC",null).use{
      while(it.moveToNext())out.add(JSONObject(it.getString(0)).put("disposition",it.getString(1)).put("reason",it.getString(2)))
    }}
    return out
  }
  /**
   * Starts from the snapshot balance for the zone and item (0.0 at version 0 if absent) and
   * replays pending events oldest first. Example: a snapshot of 10.0 at version 3, then pending
   * ISSUE 2.5 and ADJUST 7, gives 7.5 and then 7.0, returned as (7.0, 5).
   */
  fun balance(zone:String,item:String):Pair<Double,Int> =synchronized(store){
    val confirmed=array("balances").firstOrNull{it.getString("zone_id")==zone&&it.getString("item_id")==item}
    var quantity=confirmed?.optDouble("quantity")?:0.0
    var version=confirmed?.optInt("version")?:0
    history().asReversed().filter{it.optString("disposition")=="PENDING"&&it.getString("zoneId")==zone&&it.getString("itemId")==item}.forEach{
      // ADJUST sets an absolute count, ISSUE and TRANSFER_OUT subtract, and every other action
      // adds.
      quantity=if(it.getString("action")=="ADJUST")it.getDouble("quantity") else quantity+if(it.getString("action") in listOf("ISSUE","TRANSFER_OUT"))-it.getDouble("quantity") else it.getDouble("quantity")
      // Rounds to three decimals after each step so floating drift, such as 0.1+0.2, does not
      // build up.
      quantity=Math.rint(quantity*1000)/1000
      // Each pending event adds one version; save sends the result as expectedVersion.
      version++
    }
    quantity to version
  }
  /**
   * Snapshot assets are keyed by tag, and the latest pending event for a tag replaces that whole
   * record. ISSUE maps to ISSUED, TRANSFER_OUT to IN_TRANSIT, and every other action to AVAILABLE.
   */
  fun assets():List<JSONObject> = synchronized(store){
    val projected = array("assets").associateBy { it.getString("tag") }.toMutableMap()
    history().asReversed().filter { it.optString("disposition") == "PENDING" && it.optString("assetTag").isNotBlank() }.forEach { local ->
      val tag = local.getString("assetTag")
      projected[tag] = JSONObject().put("tag", local.getString("assetTag")).put("item_id", local.getString("itemId"))
        .put("zone_id", local.getString("zoneId")).put("state", when(local.getString("action")){"ISSUE" -> "ISSUED"; "TRANSFER_OUT" -> "IN_TRANSIT"; else -> "AVAILABLE"})
        .put("holder", local.optJSONObject("recipient") ?: JSONObject()).put("condition", local.optString("condition")).put("due_date", local.optString("dueDate"))
    }
    projected.values.toList()
  }
  fun save(input:JSONObject,operator:JSONObject,location:JSONObject):String=synchronized(store){
    store.requireLicense("inventory")
    // syncing is shared by the whole process, so a sync running anywhere blocks new movements.
    if(syncing)throw IllegalStateException("Stock is synchronizing. Please try again in a moment.")
    // acknowledge sets this flag and only apply clears it.
    if(store.get("inventoryReconcileRequired")=="true")throw IllegalStateException("Uploads finished but stock refresh was interrupted. Sync before recording another movement.")
    val z=store.requireStation(location)
    val stationId=z.getString("id")
    if(z.optString("kind")!="STORES"||operator.getString("zoneId")!=stationId)throw IllegalStateException("Inventory is available only inside this Store")
    // elapsedRealtime counts from boot; the identification must be between 0 and 300000 ms (five
    // minutes) old, and a negative age also fails.
    val age=SystemClock.elapsedRealtime()-operator.getLong("identifiedElapsed")
    if(age !in 0..300000)throw IllegalStateException("Operator session expired. Identify yourself again.")
    val operatorId=operator.getString("id")
    val permission=permission(operatorId,stationId)?:throw IllegalStateException("Inventory access is not authorized")
    // If the snapshot's permission version differs from the one captured at identification, the
    // operator must identify again.
    if(permission.getInt("version")!=operator.getInt("version"))throw IllegalStateException("Operator permissions changed. Sign in again.")
    val item=array("items").firstOrNull{it.getString("id")==input.getString("itemId")&&it.optBoolean("active")}?:throw IllegalStateException("Choose an active item")
    val action=input.getString("action");val quantity=input.getDouble("quantity");val consumable=item.getString("kind")=="CONSUMABLE"
    if(action !in listOf("RECEIVE","ISSUE","RETURN","TRANSFER_OUT","TRANSFER_IN","ADJUST"))throw IllegalStateException("Choose a movement type")
    // Rejects more than three decimals: 1.2345 gives 1234.5 against 1235, off by 0.5, so it fails,
    // while 1.234 passes within the 0.00001 tolerance. Zero passes only for ADJUST.
    if(!quantity.isFinite()||quantity<0||quantity>100000000||abs(quantity*1000-round(quantity*1000))>=0.00001||(action!="ADJUST"&&quantity<=0))throw IllegalStateException("Enter a positive quantity with at most three decimal places")
    if(input.optString("note").trim().length !in 1..1000)throw IllegalStateException("Enter a purpose or reference of up to 1,000 characters")
    // The trimmed tag is written back into input only when the key was present, so the saved
    // payload carries the trimmed form. The asset lookup uses the projection that includes pending
    // events.
    val tag=input.optString("assetTag").trim();if(input.has("assetTag"))input.put("assetTag",tag);val asset=assets().firstOrNull{it.getString("tag")==tag}
    if(!consumable){
      if(tag.length !in 1..100||quantity!=1.0)throw IllegalStateException("Tools and equipment need one unique asset tag, up to 100 characters, per transaction")
      if(input.optString("condition").length !in 1..100)throw IllegalStateException("Enter the asset condition, up to 100 characters")
      // For non-consumables, RECEIVE needs an unused tag. Other actions need the tag to belong to
      // this item and, except for TRANSFER_IN, to be held at this store.
      if(action=="RECEIVE"){if(asset!=null)throw IllegalStateException("That asset tag is already registered")}else{
        if(asset==null||asset.getString("item_id")!=item.getString("id"))throw IllegalStateException("Asset tag does not match this item")
        if(action!="TRANSFER_IN"&&asset.getString("zone_id")!=stationId)throw IllegalStateException("Asset is held at another store")
      }
      // asset is non-null here for these actions, because the branch above already required it.
      if(action in listOf("ISSUE","TRANSFER_OUT")&&asset?.optString("state")!="AVAILABLE")throw IllegalStateException("This asset is not available")
      if(action=="RETURN"&&asset?.optString("state")!="ISSUED")throw IllegalStateException("This asset is not currently issued")
    }
    if(action=="RECEIVE"&&input.optString("source").length !in 1..200)throw IllegalStateException("Enter the supplier or source, up to 200 characters")
    if(action=="ISSUE"){val r=input.optJSONObject("recipient")?:JSONObject();if(r.optString("employeeId").isBlank()&&r.optString("department").isBlank()&&r.optString("jobSiteId").isBlank())throw IllegalStateException("Choose a worker, department or job site")
      if(!consumable)try{LocalDate.parse(input.getString("dueDate"))}catch(e:Exception){throw IllegalStateException("Enter the expected return date as YYYY-MM-DD")}}
    // ADJUST is allowed only for consumable items and only when the permission has can_adjust.
    if(action=="ADJUST"&&(!permission.optBoolean("can_adjust")||!consumable))throw IllegalStateException("Stock counting permission is required; tagged assets use individual movements")
    if(action=="TRANSFER_OUT"&&!store.zones().any{it.getString("id")==input.optString("destinationZoneId")&&it.getString("id")!=stationId&&it.optString("kind")=="STORES"})throw IllegalStateException("Choose another Stores location")
    if(action=="TRANSFER_IN"){
      val transfer=array("transfers").firstOrNull{it.getString("id")==input.optString("transferId")&&it.getString("destination_zone")==stationId}?:throw IllegalStateException("Sync to load this incoming transfer")
      // A null asset_tag counts as empty, which matches the empty tag of a consumable movement;
      // the quantity must match exactly.
      if(transfer.getString("item_id")!=item.getString("id")||transfer.getDouble("quantity")!=quantity||(if(transfer.isNull("asset_tag"))"" else transfer.optString("asset_tag"))!=tag)throw IllegalStateException("Use the item, quantity and asset tag from the transfer")
      // A transfer that is pending locally or accepted by the server cannot be received twice; a
      // rejected one may be tried again.
      if(history().any{it.optString("transferId")==transfer.getString("id")&&it.optString("disposition") in listOf("PENDING","ACCEPTED")})throw IllegalStateException("This transfer has already been received")
    }
    // The balance check, sequence read, insert and sequence write share one transaction under the
    // lock, so two saves cannot both pass the stock check or reuse a sequence number.
    store.db.beginTransaction();try{
      // Read inside the transaction so the stock check sees every pending event.
      val (available,version)=balance(stationId,item.getString("id"))
      if(action in listOf("ISSUE","TRANSFER_OUT")&&available<quantity)throw IllegalStateException("Not enough available stock")
      val id=UUID.randomUUID().toString();val sequence=store.get("inventorySequence","0").toLong()+1
      // The event payload is the input object extended with identity, version, time and location
      // fields. expectedVersion is the projected version, and the signature covers this exact
      // string.
      val raw=input.put("id",id).put("deviceId",store.get("deviceId")).put("sequence",sequence).put("operatorId",operator.getString("id")).put("operatorVersion",permission.getInt("version")).put("operatorProof",operator.getJSONObject("proof")).put("zoneId",stationId).put("zoneVersion",z.getInt("version")).put("stationLeaseId",store.stationLease()!!.getString("id")).put("expectedVersion",version).put("occurredAt",Instant.ofEpochMilli(store.stationTime()).toString()).put("location",location).toString()
      store.db.execSQL("INSERT INTO inventory_events(id,payload,signature) VALUES(?,?,?)",arrayOf(id,raw,vault.sign(raw)))
      // The sequence rises by one for each saved event, starting from 1.
      store.set("inventorySequence",sequence.toString());store.audit("INVENTORY_SAVED_LOCALLY",id);store.db.setTransactionSuccessful();return id
    }finally{store.db.endTransaction()}
  }
  /**
   * Shared by every instance, so one flag gates saves across the whole process.
   */
  companion object{
    @Volatile
    var syncing = false
  }
}
