/*
 * Turns each MacData in data into an item_won row. onCreateViewHolder inflates a row, and its
 * holder looks up each view once. onBindViewHolder fills those views from the item at that
 * position. The holder's buy click reads the same list, so the count, the binds and the clicks all
 * go through data. The list is held by reference, so a caller that changes it must notify the
 * adapter before the rows show the change.
 */
package com.synerel.betting.tips.football.basketball.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.data.MacData

/**
 * The tips list. A paid tip the user has not bought is locked: its buy area shows the price and
 * passes id, price and result to the listener.
 */
class RCAdapter(
        var data: List<MacData>,
        var activity: Activity,
        val itemClickListener: ItemClickListener
) :
        RecyclerView.Adapter<RCAdapter.ViewHolder>() {
    /**
     * Inner, so the click listener set in init can reach the adapter's data and itemClickListener;
     * the views are found once per inflated row and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var leagueName: TextView = itemView.findViewById(R.id.leagueName)
        var teamOne: TextView = itemView.findViewById(R.id.teamOne)
        var teamTwo: TextView = itemView.findViewById(R.id.teamTwo)
        var infoText: TextView = itemView.findViewById(R.id.infoText)
        var dateText: TextView = itemView.findViewById(R.id.date)
        var teamOneScore: TextView = itemView.findViewById(R.id.teamOneScore)
        var teamTwoScore: TextView = itemView.findViewById(R.id.teamTwoScore)
        var priceText: TextView = itemView.findViewById(R.id.priceText)
        var ratioText: TextView = itemView.findViewById(R.id.ratioText)
        var resultImage: ImageView = itemView.findViewById(R.id.result_img)
        var macText: TextView = itemView.findViewById(R.id.cattext)
        var buyLy: RelativeLayout = itemView.findViewById(R.id.buyLy)
        var scoreLy: RelativeLayout = itemView.findViewById(R.id.scoreLy)

        init {
            // Set once per holder rather than on each bind; buyLy is GONE on open rows, so only
            // locked rows can pass a click on.
            buyLy.setOnClickListener {
                // Read at click time, so the row shown now is the one passed on.
                val item = data[adapterPosition]
                itemClickListener.onClick(item.id, item.price, item.result)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_won, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every view is set on each bind because a recycled holder keeps its last state: a holder that
     * showed a locked tip, with buyLy shown and scores "-", is fully reset when it now shows a
     * free one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Only a paid tip with userBought == 0 is locked; free and bought tips show their data.
        val locked = item.price > 0 && item.userBought == 0
        holder.leagueName.text = item.leagueName
        holder.teamOne.text = item.teamOne
        holder.teamTwo.text = item.teamTwo
        holder.dateText.text = item.date
        holder.buyLy.visibility = if (locked) View.VISIBLE else View.GONE
        holder.scoreLy.visibility = if (locked) View.GONE else View.VISIBLE
        // Written for open rows too, where buyLy is gone and the price is not seen.
        holder.priceText.text = item.price.toString()
        holder.teamOneScore.text = if (locked) "-" else item.teamOneScore
        holder.teamTwoScore.text = if (locked) "-" else item.teamTwoScore
        holder.ratioText.text = if (locked) "Locked" else item.ratio
        holder.infoText.text = if (locked) "Locked" else item.info
        // Only results 0, 1 and 2 set an image; any other value leaves the icon the holder showed
        // before.
        when (item.result) {
            0 -> holder.resultImage.setImageResource(R.drawable.ic_question)
            1 -> holder.resultImage.setImageResource(R.drawable.ic_tick)
            2 -> holder.resultImage.setImageResource(R.drawable.ic_wrong)
        }
        // Category keys are exact strings in ascending order, e.g. "1,3"; a locked tip hides it.
        holder.macText.text = if (locked) "Locked" else when (item.mac_cat) {
            "1" -> item.ovun
            "2" -> item.HtFt
            "3" -> item.Odds
            "4" -> item.plats
            "1,2" -> item.i12
            "1,3" -> item.i13
            "1,4" -> item.i14
            "2,3" -> item.i23
            "2,4" -> item.i24
            "3,4" -> item.i34
            "1,2,3" -> item.i123
            "1,2,4" -> item.i124
            "1,3,4" -> item.i134
            "2,3,4" -> item.i234
            "1,2,3,4" -> item.all
            else -> ""
        }
    }

    /**
     * Follows the current size of data, so the count grows as pages are added to the list passed
     * in.
     */
    override fun getItemCount(): Int {
        return data.size
    }

}
