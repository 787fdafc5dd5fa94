/*
 * Builds the app's screens in code from one Context: dp converts sizes to pixels by screen
 * density, and each factory method reuses the smaller ones. shape supplies the rounded, bordered
 * backgrounds; label supplies text; button and tile wrap shapes in ripples; header and steps build
 * rows out of labels, buttons and icons. The companion colors are the shared palette and the
 * default arguments. LineIcon draws each named stroke icon straight onto a Canvas.
 */
package com.talretia.presencepilot

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

internal class PresenceUi(val context: Context) {
    companion object {
        val ink = Color.rgb(16,43,53)
        val teal = Color.rgb(8,127,120)
        val muted = Color.rgb(104,119,135)
        val border = Color.rgb(218,226,232)
        val canvas = Color.rgb(250,251,252)
        val mint = Color.rgb(233,247,241)
        val amber = Color.rgb(255,240,211)
    }
    /**
     * The result is truncated toward zero, so at density 2.75 dp(10) is 27.5, which becomes 27
     * pixels.
     */
    fun dp(value:Int)=(value*context.resources.displayMetrics.density).toInt()
    /**
     * The outline is left off only when stroke is exactly Color.TRANSPARENT, which card and button
     * pass for their filled variants. Any other stroke is drawn 1dp wide.
     */
    fun shape(fill:Int=Color.WHITE,stroke:Int=border,radius:Int=10)=GradientDrawable().apply{setColor(fill);cornerRadius=dp(radius).toFloat();if(stroke!=Color.TRANSPARENT)setStroke(dp(1),stroke)}
    /**
     * Setting bold picks the medium font family instead of a bold style. textSize is set in scaled
     * pixels, so it follows the user's font-size setting.
     */
    fun label(value:String,size:Int=15,color:Int=ink,bold:Boolean=false)=TextView(context).apply{text=value;textSize=size.toFloat();setTextColor(color);typeface=Typeface.create(if(bold)"sans-serif-medium" else "sans-serif",Typeface.NORMAL);includeFontPadding=false;setLineSpacing(dp(3).toFloat(),1f);setPadding(0,dp(5),0,dp(5))}
    fun column()=LinearLayout(context).apply{orientation=LinearLayout.VERTICAL}
    /**
     * A white card gets the grey border. Any other fill is drawn with no outline.
     */
    fun card(fill:Int=Color.WHITE)=column().apply{setPadding(dp(16),dp(14),dp(16),dp(14));background=shape(fill,if(fill==Color.WHITE)border else Color.TRANSPARENT,10)}
    /**
     * backgroundTintList is cleared so the ripple background shows untinted. minHeight and
     * minimumHeight are both set because TextView and View each enforce their own minimum. A
     * primary button has a teal fill and white text. A secondary one has a white, bordered fill
     * and teal text.
     */
    fun button(value:String,primary:Boolean=true,action:()->Unit)=AppCompatButton(context).apply{text=value;isAllCaps=false;textSize=14f;typeface=Typeface.create("sans-serif-medium",Typeface.NORMAL);setTextColor(if(primary)Color.WHITE else teal);backgroundTintList=null;background=RippleDrawable(ColorStateList.valueOf(0x18087F78),shape(if(primary)teal else Color.WHITE,if(primary)Color.TRANSPARENT else border,7),null);minHeight=dp(48);minimumHeight=dp(48);minWidth=0;minimumWidth=0;stateListAnimator=null;elevation=0f;setPadding(dp(16),dp(8),dp(16),dp(8));gravity=Gravity.CENTER;layoutParams=LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(10)};setOnClickListener{action()}}
    /**
     * When secret is true the field gets the password input type and the multiline flag is
     * dropped, but maxLines still follows multiline. Otherwise the multiline flag is combined with
     * plain text input.
     */
    fun field(hintText:String,secret:Boolean=false,multiline:Boolean=false)=EditText(context).apply{hint=hintText;setTextColor(ink);setHintTextColor(muted);textSize=15f;typeface=Typeface.create("sans-serif",Typeface.NORMAL);inputType=if(secret)InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else (if(multiline)InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or InputType.TYPE_CLASS_TEXT;maxLines=if(multiline)5 else 1;background=shape();minHeight=dp(50);setPadding(dp(14),dp(12),dp(14),dp(12));layoutParams=LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=dp(10)}}
    /**
     * A role such as "site_admin" becomes the badge "SITE ADMIN". The zero-width spacer with
     * weight 1 pushes the optional action button to the right edge. That button's layout is
     * replaced with wrap width and 42dp height, and its minimum heights are cleared so 42dp holds.
     * If action is null, a tap does nothing.
     */
    fun header(role:String="",actionText:String?=null,action:(()->Unit)?=null)=LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(dp(20),dp(10),dp(20),dp(10));setBackgroundColor(Color.WHITE);addView(label("Presence",21,ink,true));if(role.isNotBlank())addView(label(role.uppercase().replace('_',' '),9,muted,true).apply{background=shape(0xFFF1F4F7.toInt(),border,4);setPadding(dp(7),dp(4),dp(7),dp(4))},LinearLayout.LayoutParams(-2,-2).apply{leftMargin=dp(12)});addView(View(context),LinearLayout.LayoutParams(0,1,1f));if(actionText!=null)addView(button(actionText,false){action?.invoke()}.apply{layoutParams=LinearLayout.LayoutParams(-2,dp(42));minHeight=0;minimumHeight=0})}
    /** A Spinner on the bordered dropdown box, room left at its end for the chevron. */
    fun dropdown(options:List<String>)=Spinner(context).apply{adapter=ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item,options);background=ContextCompat.getDrawable(context,R.drawable.presence_dropdown);setPadding(dp(10),0,dp(36),0)}
    fun divider()=View(context).apply{setBackgroundColor(border);layoutParams=LinearLayout.LayoutParams(-1,dp(1))}
    /**
     * kind is matched by name in LineIcon.onDraw, and unknown names draw the fallback circle.
     */
    fun icon(kind:String,color:Int=ink)=LineIcon(context,kind,color)
    /**
     * The row holds a 28dp icon, a text column that takes the remaining width by weight, and a
     * 16dp chevron. contentDescription joins title and subtitle so accessibility services read
     * both.
     */
    fun tile(title:String,subtitle:String,kind:String,action:()->Unit):View=LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),dp(17),dp(16),dp(17));background=RippleDrawable(ColorStateList.valueOf(0x18087F78),shape(),null);isClickable=true;isFocusable=true;contentDescription="$title. $subtitle";setOnClickListener{action()};addView(icon(kind),LinearLayout.LayoutParams(dp(28),dp(28)));addView(column().apply{addView(label(title,18,ink,true));addView(label(subtitle,13,muted,false))},LinearLayout.LayoutParams(0,-2,1f).apply{leftMargin=dp(18);rightMargin=dp(10)});addView(icon("chevron"),LinearLayout.LayoutParams(dp(16),dp(16)));layoutParams=LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(12)}}
    /**
     * current is 1-based: steps(2) highlights "Face capture", and a value outside 1..3 highlights
     * none. Each step takes an equal share of the width.
     */
    fun steps(current:Int):View=LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(0,dp(12),0,dp(16));listOf("Details","Face capture","Review").forEachIndexed{i,t->val n=i+1;val active=n==current;addView(LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL;addView(label(n.toString(),12,if(active)Color.WHITE else muted,true).apply{gravity=Gravity.CENTER;background=shape(if(active)teal else 0xFFEDF1F5.toInt(),Color.TRANSPARENT,24)},LinearLayout.LayoutParams(dp(28),dp(28)));addView(label(t,11,if(active)teal else muted,active),LinearLayout.LayoutParams(-2,-2).apply{leftMargin=dp(6)})},LinearLayout.LayoutParams(0,-2,1f))}}
    /**
     * The x and y scales are separate, so a non-square view stretches the icon. A new Paint is
     * built on every draw, so changes made in one branch never carry over to the next draw.
     */
    class LineIcon(context:Context,val kind:String,val color:Int):View(context){
        // Icons are drawn on a 24x24 grid scaled to the view size.
        override fun onDraw(c:Canvas){super.onDraw(c);c.save();c.scale(width/24f,height/24f);val p=Paint(Paint.ANTI_ALIAS_FLAG).apply{this.color=this@LineIcon.color;style=Paint.Style.STROKE;strokeWidth=1.7f;strokeCap=Paint.Cap.ROUND;strokeJoin=Paint.Join.ROUND}
            // "check" draws a disc in the given color, then switches the paint to a white stroke
            // for the tick. Every branch ends before restore, which keeps save and restore paired.
            when(kind){
                "people"->{c.drawCircle(9f,7f,3f,p);c.drawArc(RectF(2f,13f,16f,25f),180f,180f,false,p);line(c,p,2f,19f,2f,21f,16f,21f,16f,19f);c.drawArc(RectF(13f,4f,20f,11f),-80f,170f,false,p);c.drawArc(RectF(15f,13f,23f,23f),-90f,90f,false,p)}
                "pin"->{val path=Path().apply{moveTo(12f,22f);cubicTo(8f,16f,4f,12f,4f,9f);cubicTo(4f,-1f,20f,-1f,20f,9f);cubicTo(20f,12f,16f,16f,12f,22f)};c.drawPath(path,p);c.drawCircle(12f,8f,2.5f,p)}
                "exit"->{line(c,p,9f,3f,20f,3f,20f,21f,9f,21f);line(c,p,3f,12f,15f,12f);line(c,p,11f,8f,15f,12f,11f,16f)}
                "lock"->{c.drawRoundRect(RectF(4f,10f,20f,22f),2f,2f,p);c.drawArc(RectF(8f,2f,16f,14f),180f,180f,false,p);line(c,p,8f,7f,8f,10f);line(c,p,16f,7f,16f,10f);line(c,p,12f,15f,12f,18f)}
                "sync"->{c.drawArc(RectF(3f,3f,21f,21f),-155f,135f,false,p);c.drawArc(RectF(3f,3f,21f,21f),25f,135f,false,p);line(c,p,16f,5f,21f,8f,22f,2f);line(c,p,8f,19f,3f,16f,2f,22f)}
                "check"->{p.style=Paint.Style.FILL;c.drawCircle(12f,12f,10f,p);p.color=Color.WHITE;p.style=Paint.Style.STROKE;line(c,p,7f,12f,10f,15f,17f,8f)}
                "chevron"->line(c,p,9f,5f,16f,12f,9f,19f)
                else->{c.drawCircle(12f,12f,9f,p);line(c,p,12f,6f,12f,13f);c.drawPoint(12f,17f,p)}
            };c.restore()}
        // Draws a polyline through the given x,y pairs.
        private fun line(c:Canvas,p:Paint,vararg v:Float){val path=Path().apply{moveTo(v[0],v[1]);var i=2;while(i<v.size){lineTo(v[i],v[i+1]);i+=2}};c.drawPath(path,p)}
    }
}
