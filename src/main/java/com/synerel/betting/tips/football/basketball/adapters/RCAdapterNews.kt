/*
 * Shows each NewsData in data as an item_news row, with the text and flag taken from the item at
 * the position being bound. The list is held by reference, so the count and every bind read its
 * current contents.
 */
package com.synerel.betting.tips.football.basketball.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.data.NewsData

/**
 * The VIP page's news list: each row shows the news text and its flag.
 */
class RCAdapterNews(
        var data: List<NewsData>,
        var activity: Activity,
        val itemClickListener: ItemClickListener
) :
        RecyclerView.Adapter<RCAdapterNews.ViewHolder>() {
    /**
     * Finds the two text views once per inflated row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var newsText: TextView = itemView.findViewById(R.id.newsText)
        var newsFlag: TextView = itemView.findViewById(R.id.newsFlag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return ViewHolder(view)
    }

    /**
     * Both fields are set on every bind, so a recycled row never keeps the previous item's text.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.newsText.text = data[position].newstext
        holder.newsFlag.text = data[position].flag
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
