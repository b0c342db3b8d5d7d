/*
 * Turns a list of CatData tips into RecyclerView rows built from item_won. Each row shows the
 * league, teams, date, scores, ratio, info, a result icon and a tip text chosen by category. A tip
 * with a positive price that the user has not bought shows a buy layout and "Locked" placeholders
 * instead of its scores. Tapping that buy layout passes the row's id, price and result to the
 * supplied ItemClickListener. Binding and the click handler both read the same data list by index,
 * so the list must match what the adapter has been told about.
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
import com.synerel.betting.tips.football.basketball.data.CatData

/**
 * getItemCount reads data.size directly, so after replacing the data var, RecyclerView must be
 * notified or it keeps using stale positions.
 */
class RCAdapterWon(
        var data: List<CatData>,
        var activity: Activity,
        val itemClickListener: ItemClickListener
) :
        RecyclerView.Adapter<RCAdapterWon.ViewHolder>() {
    /**
     * The holder is inner so its click handler can read the adapter's current data and
     * itemClickListener.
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
        var ovun = "Ovun Bu"
        var buyLy: RelativeLayout = itemView.findViewById(R.id.buyLy)
        var scoreLy: RelativeLayout = itemView.findViewById(R.id.scoreLy)


        init {
            buyLy.setOnClickListener {
                // The listener is set once per holder, but adapterPosition is read when the click
                // happens, so the tap reports whatever tip the recycled holder shows at that
                // moment.
                itemClickListener.onClick(
                        data[adapterPosition].id,
                        data[adapterPosition].price,
                        data[adapterPosition].result
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_won, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.leagueName.text = data[position].leagueName
        holder.teamOne.text = data[position].teamOne
        holder.teamTwo.text = data[position].teamTwo
        holder.dateText.text = data[position].date
        holder.dateText.text = data[position].date

        // Paid tips stay locked until the user has bought them
        if (data[position].price > 0) {
            // Only userBought equal to 0 counts as not bought; any other value unlocks the tip.
            if (data[position].userBought == 0) {
                // Both layout visibilities are set in every branch because holders are recycled,
                // and a row that was locked before would otherwise keep the buy layout showing.
                holder.buyLy.visibility = View.VISIBLE
                holder.scoreLy.visibility = View.GONE
                holder.priceText.text = data[position].price.toString()
                holder.teamOneScore.text = "-"
                holder.teamTwoScore.text = "-"
                holder.ratioText.text = "Locked"
                holder.infoText.text = "Locked"
            } else {
                holder.scoreLy.visibility = View.VISIBLE
                holder.buyLy.visibility = View.GONE
                holder.teamOneScore.text = data[position].teamOneScore
                holder.teamTwoScore.text = data[position].teamTwoScore
                holder.ratioText.text = data[position].ratio
                holder.infoText.text = data[position].info
            }
        } else {
            // Tips priced at zero or below always show their scores, ratio and info, whatever
            // userBought says.
            holder.scoreLy.visibility = View.VISIBLE
            holder.buyLy.visibility = View.GONE
            holder.infoText.text = data[position].info
            holder.teamOneScore.text = data[position].teamOneScore
            holder.teamTwoScore.text = data[position].teamTwoScore
            holder.ratioText.text = data[position].ratio
        }
        // A result of 0 shows a question mark, 1 a tick and 2 a cross; any other value sets no
        // image here.
        when (data[position].result) {
            0 -> {
                holder.resultImage.setImageResource(R.drawable.ic_question)
            }
            1 -> {
                holder.resultImage.setImageResource(R.drawable.ic_tick)
            }
            2 -> {
                holder.resultImage.setImageResource(R.drawable.ic_wrong)
            }
        }
        // Pick the tip text that matches the category combination
        when (data[position].mac_cat) {
            "1" -> {
                holder.macText.text = data[position].ovun
            }
            "2" -> {
                holder.macText.text = data[position].HtFt
            }
            "3" -> {
                holder.macText.text = data[position].Odds
            }
            "4" -> {
                holder.macText.text = data[position].plats
            }
            "1,2" -> {
                holder.macText.text = data[position].i12
            }
            "1,3" -> {
                holder.macText.text = data[position].i13
            }
            "1,4" -> {
                holder.macText.text = data[position].i14
            }
            "2,3" -> {
                holder.macText.text = data[position].i23
            }
            "2,4" -> {
                holder.macText.text = data[position].i24
            }
            "3,4" -> {
                holder.macText.text = data[position].i34
            }
            "1,2,3" -> {
                holder.macText.text = data[position].i123
            }
            "1,2,4" -> {
                holder.macText.text = data[position].i124
            }
            "1,3,4" -> {
                holder.macText.text = data[position].i134
            }
            "2,3,4" -> {
                holder.macText.text = data[position].i234
            }
            "1,2,3,4" -> {
                holder.macText.text = data[position].all
            }
        }
        // This check runs after the category match, so it replaces whatever text was chosen. For
        // example, a tip with price 5 and userBought 0 shows "Locked" even when mac_cat is "2".
        if (data[position].price > 0 && data[position].userBought == 0) {
            holder.macText.text = "Locked"
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
