/*
 * Shows the home page as a two-column grid of comics built from an in-memory list of twenty
 * entries, with four tabs, five function buttons, a search box and endless scroll. loadMockData
 * fills both the adapter and allComicList. Each tab, button and search then builds a list from
 * allComicList and passes it to ComicAdapter.updateData, which replaces the shown items. Scrolling
 * near the end appends pages cut from allComicList in a cycle. currentTitle sets the list heading
 * and also gates paging. resetPagingState must run whenever the list is replaced, so a pending
 * append is dropped.
 */
package com.renbera.mhly.homepage

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.R
import com.renbera.mhly.base.EngineFragment
import com.renbera.mhly.base.throttleClick
import com.renbera.mhly.databinding.FragmentHomepageBinding
import com.renbera.mhly.databinding.ItemComicBinding
import com.renbera.mhly.homepage.bean.ComicBean
import com.renbera.mhly.utils.DensityUtil

/**
 * Acts as the click listener for all five function-area buttons; onClick tells them apart by view
 * id.
 */
class HomePageFragment :
    EngineFragment<FragmentHomepageBinding>(R.layout.fragment_homepage),
    View.OnClickListener {
    /**
     * Created in setupRecyclerView; any updateData call before that throws, because the property
     * is lateinit.
     */
    private lateinit var comicAdapter: ComicAdapter
    /**
     * True from the moment an append is posted until the post runs or resetPagingState clears it;
     * the scroll listener won't post another while it is set.
     */
    private var isLoading = false
    /**
     * Holds the same text as tvListTitle. The scroll listener appends pages only while it equals
     * "全网大热榜", so every path that changes the list must also set it.
     */
    private var currentTitle = "全网大热榜"
    /**
     * Fills allComicList, which every tab, button and search reads, and shows the full list. It
     * relies on comicAdapter already existing, which only setupRecyclerView guarantees.
     */
    override fun initData() {
        // 假数据
        loadMockData()
    }

    /**
     * setupRecyclerView runs before setupSearchView, so comicAdapter exists before any text change
     * can reach performSearch.
     */
    override fun initView() {
        // 设置Tab布局
        setupTabs()
        // 设置功能区按钮点击事件
        binding.llTodayUpdate.setOnClickListener(this)
        binding.llLatest.setOnClickListener(this)
        binding.llCategory.setOnClickListener(this)
        binding.llPopular.setOnClickListener(this)
        binding.llBooklist.setOnClickListener(this)

        setupRecyclerView()
        // 设置搜索功能
        setupSearchView()

    }

    /**
     * Tab positions 0 to 3 follow the order of these addTab calls; onTabSelected and the
     * getTabAt(3) in onClick both depend on that order.
     */
    private fun setupTabs() {
        with(binding.tabLayout) {
            addTab(newTab().setText("精选"))
            addTab(newTab().setText("男漫"))
            addTab(newTab().setText("女漫"))
            addTab(newTab().setText("书单"))

            // The listener is registered after the tabs are added. TabLayout selects the first tab
            // added to an empty layout, so that first selection fires no callback and does not
            // reload the list that initData already set.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    when (tab.position) {
                        0 -> {
                            // 如果有搜索关键词，重新搜索
                            if (binding.etSearch.text.length > 0) {
                                performSearch(binding.etSearch.text.toString())
                            } else {
                                loadFeaturedComics() // 精选
                            }
                            // Only position 0 shows the function buttons; the other branches hide
                            // them.
                            binding.llFunctions.visibility = View.VISIBLE // 精选显示功能区
                        }

                        1 -> {
                            loadMaleComics() // 男漫
                            binding.llFunctions.visibility = View.GONE // 其他标签隐藏功能区
                        }

                        2 -> {
                            loadFemaleComics() // 女漫
                            binding.llFunctions.visibility = View.GONE
                        }

                        3 -> {
                            loadBooklists() // 书单
                            binding.llFunctions.visibility = View.GONE
                        }
                    }
                }

                // Tapping the tab that is already selected does nothing, so it neither reloads nor
                // scrolls to the top.
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }

    private fun setupRecyclerView() {
        comicAdapter = ComicAdapter()
        binding.rvComics.apply {
            // Two spans; GridSpaceItemDecoration reads spanCount from this manager to pick the
            // column and the first row.
            layoutManager = GridLayoutManager(requireContext(), 2)
            // 添加间距装饰
            addItemDecoration(GridSpaceItemDecoration(DensityUtil.dip2px(requireContext(), 16f)))
            adapter = comicAdapter

            // 添加滚动监听，实现上拉加载
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Sorted lists, type filters and search results never grow. Paging resumes
                    // only after a path sets this title again: the featured tab, the today-update
                    // button, the clear button or a blank search.
                    if (currentTitle == "全网大热榜") {
                        if (!isLoading && hasMoreData) {
                            val layoutManager = recyclerView.layoutManager as GridLayoutManager
                            val visibleItemCount = layoutManager.childCount
                            val totalItemCount = layoutManager.itemCount
                            val firstVisibleItemPosition =
                                layoutManager.findFirstVisibleItemPosition()

                            // 距离底部还有5个item时触发加载
                            if ((visibleItemCount + firstVisibleItemPosition + 5) >= totalItemCount
                                && firstVisibleItemPosition >= 0
                            ) {
                                loadMoreData()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Index of the next page to append. It starts at 1 because the initial list fills the first
     * pageSize slots, so the first append begins at index 10.
     */
    private var currentPage = 1
    /**
     * Only read by the scroll listener; the lines that set it always set it to true.
     */
    private var hasMoreData = true
    private val pageSize = 10
    /**
     * Master list that only loadMockData writes. Other paths derive new lists from it with filter
     * or sortedBy, and the adapter copies its elements, so appended pages never grow it.
     */
    private val allComicList = mutableListOf<ComicBean>()

    /**
     * Appends a page of pageSize items after a 1000 ms delay, cutting it from allComicList and
     * wrapping past the end, so scrolling never runs out of items.
     */
    private fun loadMoreData() {
        // This is set before posting so that the many onScrolled calls during the 1000 ms delay
        // don't each schedule another append. resetPagingState clears it, so a page still pending
        // when a tab, button or search replaces the list is dropped.
        isLoading = true
        // 模拟网络请求延迟
        binding.rvComics.postDelayed({
            if (!isLoading) return@postDelayed
            // 从当前总数据集中截取新的一页数据
            val totalSize = allComicList.size
            // With 20 items: page 1 gives start 10 % 20 = 10 and appends items 10 to 19; page 2
            // gives start 20 % 20 = 0 and appends items 0 to 9; after that the cycle repeats.
            val startIndex = (currentPage * pageSize) % totalSize
            val endIndex = minOf(startIndex + pageSize, totalSize)

            val newData = mutableListOf<ComicBean>()
            // With 15 items on page 1, start is 10 and 10 + 10 > 15, so items 10 to 14 are taken
            // and then items 0 to 4 from the front. That still makes ten.
            if (startIndex + pageSize > totalSize) {
                // 如果超过总数量，重新从头开始
                newData.addAll(allComicList.subList(startIndex, totalSize))
                newData.addAll(allComicList.subList(0, (startIndex + pageSize) - totalSize))
            } else {
                // 正常情况下截取数据
                newData.addAll(allComicList.subList(startIndex, endIndex))
            }

            // 更新数据
            comicAdapter.updateData(newData, true)

            // 更新页码
            currentPage++

            isLoading = false
            hasMoreData = true // 始终允许继续加载
        }, 1000)
    }

    /**
     * Rebuilds the fixed sample list, replaces what the adapter shows, and then resets
     * allComicList to the same twenty entries. Calling it again drops any appended pages.
     */
    private fun loadMockData() {
        // 假数据
        val mockComics = listOf(
            ComicBean(
                id = "1",
                title = "龙族世界",
                author = "江南漫画 著",
                coverUrl = "https://down.36manhua.cn/043/55201752307934_4387ff9c27a261ab3b.png",
                heatValue = 460000,
                heatDesc = "46万热度",
                type = 1,
                tags = listOf("玄幻", "奇幻", "冒险"),
                updateChapter = "286话",
                favoriteCount = "18.2万收藏",
                description = "在一个充满魔法与科技的世界，少年路明非意外觉醒了远古龙族血脉。为了探寻血脉真相与自己的命运，他踏上了一段跌宕起伏的冒险之旅。在这个过程中，他结识了志同道合的伙伴，共同对抗威胁世界的黑暗势力..."
            ),
            ComicBean(
                id = "2",
                title = "斗罗大陆",
                author = "唐家三少 著",
                coverUrl = "https://down.36manhua.cn/043/49861752307943_7b081b1491bed7e37a.png",
                heatValue = 320000,
                heatDesc = "32万热度",
                type = 1,
                tags = listOf("玄幻", "武侠", "热血"),
                updateChapter = "312话",
                favoriteCount = "15.7万收藏",
                description = "唐门外门弟子唐三，因偷学内门绝学被逐出师门，为了唐门的荣耀，他进入了诺丁学院。在那里他认识了小舞，并结识了戴沐白、奥斯卡、马红俊、宁荣荣、朱竹清等人，并且发现了自己武魂的秘密。他们一起努力，最终成为了大陆上的强者。"
            ),
            ComicBean(
                id = "3",
                title = "我的女友是狐仙",
                author = "月见山 著",
                coverUrl = "https://down.36manhua.cn/043/33591752307943_fb3bfd897b74280fc0.png",
                heatValue = 280000,
                heatDesc = "28万热度",
                type = 1,
                tags = listOf("恋爱", "奇幻", "日常"),
                updateChapter = "156话",
                favoriteCount = "12.3万收藏",
                description = "平凡大学生李明在一次意外中救了一只受伤的小狐狸，没想到这只狐狸竟然是有着千年道行的狐仙。为了报恩，狐仙化作美少女成为了李明的女友，两人之间展开了一段奇妙的恋爱故事。"
            ),
            ComicBean(
                id = "4",
                title = "诡秘之主",
                author = "爱潜水的乌贼 著",
                coverUrl = "https://down.36manhua.cn/043/56111752307942_29d9e400cdc1db8431.png",
                heatValue = 250000,
                heatDesc = "25万热度",
                type = 1,
                tags = listOf("悬疑", "奇幻", "冒险"),
                updateChapter = "198话",
                favoriteCount = "11.8万收藏",
                description = "蒸汽与机械的时代，光明与黑暗的交织，这是一段\"愚者\"的传说。周明瑞在绝望中得到了一本神秘的日记，从此他的命运就与诡秘莫测的世界紧密相连。"
            ),
            ComicBean(
                id = "5",
                title = "青春期笔记",
                author = "木七草 著",
                coverUrl = "https://down.36manhua.cn/043/73931752307943_fc98bcd00db92c855c.png",
                heatValue = 2270000,
                heatDesc = "227万热度",
                type = 2,
                tags = listOf("青春", "校园", "日常"),
                updateChapter = "250话",
                favoriteCount = "20.5万收藏",
                description = "高中生林小凡的青春日记，记录了他与青梅竹马的日常趣事，以及对未来的憧憬和迷茫。"
            ),
            ComicBean(
                id = "6",
                title = "武道巅峰",
                author = "温瑞安 著",
                coverUrl = "https://down.36manhua.cn/043/96461752307943_17245d1e1a2299fd7a.png",
                heatValue = 2170000,
                heatDesc = "217万热度",
                type = 1,
                tags = listOf("武侠", "江湖", "热血"),
                updateChapter = "350话",
                favoriteCount = "19.8万收藏",
                description = "一个身世神秘的少年，在机缘巧合下踏入武道，历经磨难，最终站在了武道的巅峰。"
            ),
            ComicBean(
                id = "7",
                title = "星际漫游",
                author = "刘慈欣 著",
                coverUrl = "https://down.36manhua.cn/043/68371752307943_33f142eeff4b5f1aff.png",
                heatValue = 1970000,
                heatDesc = "197万热度",
                type = 1,
                tags = listOf("科幻", "未来", "冒险"),
                updateChapter = "200话",
                favoriteCount = "18.5万收藏",
                description = "在未来的地球上，人类已经掌握了星际旅行的技术，探索着宇宙的奥秘。主角在一次星际旅行中，意外发现了一个神秘的文明遗迹，从而引发了一系列惊心动魄的故事。"
            ),
            ComicBean(
                id = "8",
                title = "灵界笔记",
                author = "忘语作者 著",
                coverUrl = "https://down.36manhua.cn/043/73701752307943_b8fb70a1f011101570.png",
                heatValue = 1870000,
                heatDesc = "187万热度",
                type = 2,
                tags = listOf("奇幻", "冒险", "异世界"),
                updateChapter = "220话",
                favoriteCount = "17.2万收藏",
                description = "一个普通的大学生，在意外中穿越到了一个充满魔法和剑与魔法的异世界。他发现自己拥有着特殊的能力，并卷入了一场关乎整个世界存亡的阴谋之中。"
            ),
            ComicBean(
                id = "9",
                title = "开局一个女儿",
                author = "白猫物语 著",
                coverUrl = "https://down.36manhua.cn/043/65981752307943_b0b8dd15124f7da9db.png",
                heatValue = 1770000,
                heatDesc = "177万热度",
                type = 2,
                tags = listOf("奇幻", "恋爱", "异世界"),
                updateChapter = "180话",
                favoriteCount = "16.5万收藏",
                description = "一个普通的大学生，在意外中获得了一个来自异世界的女儿。这个女儿不仅拥有着惊人的美貌，还拥有着强大的力量。两人之间展开了一段温馨而又不失刺激的冒险故事。"
            ),
            ComicBean(
                id = "10",
                title = "篮球之路",
                author = "青春公主 著",
                coverUrl = "https://down.36manhua.cn/043/77521752307943_a37cc0d5d33191b00b.png",
                heatValue = 1670000,
                heatDesc = "167万热度",
                type = 1,
                tags = listOf("运动", "校园", "励志"),
                updateChapter = "210话",
                favoriteCount = "15.8万收藏",
                description = "一个热爱篮球的少年，在经历了种种挫折后，最终带领着队友们走向了全国大赛的舞台。"
            ),
            ComicBean(
                id = "11",
                title = "大唐传奇",
                author = "千年史诗 著",
                coverUrl = "https://down.36manhua.cn/043/37461752308204_64bacfef9cb31b3dd6.png",
                heatValue = 1570000,
                heatDesc = "157万热度",
                type = 1,
                tags = listOf("历史", "传奇", "宫廷"),
                updateChapter = "300话",
                favoriteCount = "14.9万收藏",
                description = "一个现代人穿越到唐朝，成为了一名小官吏。他利用现代知识，帮助唐朝解决了许多棘手的问题，最终成为了权倾朝野的权臣。"
            ),
            ComicBean(
                id = "12",
                title = "美食小当家",
                author = "蓝之森 著",
                coverUrl = "https://down.36manhua.cn/043/83311752308204_4437e642e8a4fee8b6.png",
                heatValue = 1470000,
                heatDesc = "147万热度",
                type = 2,
                tags = listOf("美食", "校园", "励志"),
                updateChapter = "200话",
                favoriteCount = "13.8万收藏",
                description = "一个热爱美食的少女，在经历了家庭的变故后，独自一人开了一家小餐馆。她用自己的双手，做出了让无数人垂涎欲滴的美食，最终成为了一名著名的大厨。"
            ),
            ComicBean(
                id = "13",
                title = "寻宝勇兵",
                author = "时间宝藏 著",
                coverUrl = "https://down.36manhua.cn/043/60511752308204_e835b31e799cf89c60.png",
                heatValue = 1370000,
                heatDesc = "137万热度",
                type = 1,
                tags = listOf("冒险", "寻宝", "异世界"),
                updateChapter = "250话",
                favoriteCount = "12.7万收藏",
                description = "一个普通的探险家，在探险过程中意外发现了一个神秘的遗迹。他进入遗迹后，发现这里竟然是一个充满危险和机遇的异世界。"
            ),
            ComicBean(
                id = "14",
                title = "乐团日记",
                author = "音符王 著",
                coverUrl = "https://down.36manhua.cn/043/23901752308204_8bd05777afa10a0ac0.png",
                heatValue = 1270000,
                heatDesc = "127万热度",
                type = 2,
                tags = listOf("音乐", "励志", "青春"),
                updateChapter = "180话",
                favoriteCount = "11.6万收藏",
                description = "一个热爱音乐的少女，在经历了家庭的变故后，独自一人组建了一支乐队。她用自己的音乐，感动了无数人，最终成为了一名著名的音乐家。"
            ),
            ComicBean(
                id = "15",
                title = "断头传说",
                author = "暗黑大师 著",
                coverUrl = "https://down.36manhua.cn/043/76771752308204_286ab1c0533651b615.png",
                heatValue = 1170000,
                heatDesc = "117万热度",
                type = 1,
                tags = listOf("奇幻", "冒险", "异世界"),
                updateChapter = "220话",
                favoriteCount = "10.5万收藏",
                description = "一个普通的大学生，在意外中穿越到了一个充满魔法和剑与魔法的异世界。他发现自己拥有着特殊的能力，并卷入了一场关乎整个世界存亡的阴谋之中。"
            ),
            ComicBean(
                id = "16",
                title = "公主驾到",
                author = "童话世界 著",
                coverUrl = "https://down.36manhua.cn/043/67451752308204_b98412402fa5fdd1f2.png",
                heatValue = 1070000,
                heatDesc = "107万热度",
                type = 2,
                tags = listOf("奇幻", "恋爱", "异世界"),
                updateChapter = "190话",
                favoriteCount = "9.4万收藏",
                description = "一个普通的大学生，在意外中获得了一个来自异世界的女儿。这个女儿不仅拥有着惊人的美貌，还拥有着强大的力量。两人之间展开了一段温馨而又不失刺激的冒险故事。"
            ),
            ComicBean(
                id = "17",
                title = "午夜怪谈",
                author = "比尔鬼谈 著",
                coverUrl = "https://down.36manhua.cn/043/29381752308204_e5dbbcc87357c11709.png",
                heatValue = 970000,
                heatDesc = "97万热度",
                type = 1,
                tags = listOf("奇幻", "冒险", "异世界"),
                updateChapter = "210话",
                favoriteCount = "8.3万收藏",
                description = "一个普通的大学生，在意外中穿越到了一个充满魔法和剑与魔法的异世界。他发现自己拥有着特殊的能力，并卷入了一场关乎整个世界存亡的阴谋之中。"
            ),
            ComicBean(
                id = "18",
                title = "守家女孩",
                author = "日常生活 著",
                coverUrl = "https://down.36manhua.cn/043/41071752308204_f34aabb42324162438.png",
                heatValue = 870000,
                heatDesc = "87万热度",
                type = 2,
                tags = listOf("日常", "生活", "治愈"),
                updateChapter = "150话",
                favoriteCount = "7.2万收藏",
                description = "一个普通的女孩子，在经历了家庭的变故后，独自一人守护着家中的小店。她用自己的善良和坚持，温暖了无数人的心。"
            ),
            ComicBean(
                id = "19",
                title = "赛博都市",
                author = "未来世界 著",
                coverUrl = "https://down.36manhua.cn/043/99761752308204_c3458e89097bc56f06.png",
                heatValue = 770000,
                heatDesc = "77万热度",
                type = 1,
                tags = listOf("科幻", "未来", "都市"),
                updateChapter = "180话",
                favoriteCount = "6.1万收藏",
                description = "一个生活在赛博都市的年轻人，在经历了种种挫折后，最终找到了自己的价值，并用自己的力量改变了世界。"
            ),
            ComicBean(
                id = "20",
                title = "机甲纪元",
                author = "钢铁人 著",
                coverUrl = "https://down.36manhua.cn/043/64271752308204_5f6c2b7ab559b62666.png",
                heatValue = 670000,
                heatDesc = "67万热度",
                type = 1,
                tags = listOf("科幻", "机甲", "战斗"),
                updateChapter = "200话",
                favoriteCount = "5.0万收藏",
                description = "一个热爱机甲的少年，在经历了家庭的变故后，独自一人研究机甲技术。他用自己的智慧和勇气，最终研制出了一台强大的机甲，并带领着机甲部队赢得了战争的胜利。"
            )
        )

        // The adapter copies these elements into its own list, so later appends leave mockComics
        // and allComicList unchanged.
        comicAdapter.updateData(mockComics)

        // 初始化全局数据
        allComicList.clear()
        allComicList.addAll(mockComics)
    }

    /**
     * Resetting currentPage to 1 makes the next append start again at index 10. Clearing isLoading
     * also makes a still-pending post return at once.
     */
    private fun resetPagingState() {
        currentPage = 1 // 重置当前页码
        isLoading = false
        hasMoreData = true
    }

    /**
     * Rebuilds from the sample data instead of reusing allComicList, then restores the title that
     * allows paging.
     */
    private fun loadFeaturedComics() {
        binding.tvListTitle.setText("全网大热榜")
        currentTitle = "全网大热榜"
        // 重置分页状态
        resetPagingState()
        // 加载数据
        loadMockData()
        scrollToTop()
    }

    /**
     * Filters from allComicList on ComicBean.TYPE_MALE. The result is a new list, so the master
     * list is untouched.
     */
    private fun loadMaleComics() {
        binding.tvListTitle.setText("男漫热门")
        currentTitle = "男漫热门"
        // 重置分页状态
        resetPagingState()
        // 从现有数据中过滤男漫
        val maleComics = allComicList.filter { it.type == ComicBean.TYPE_MALE }
        comicAdapter.updateData(maleComics)
        scrollToTop()
    }

    /**
     * Same as the male tab but on ComicBean.TYPE_FEMALE.
     */
    private fun loadFemaleComics() {
        binding.tvListTitle.setText("女漫热门")
        currentTitle = "女漫热门"
        // 重置分页状态
        resetPagingState()
        // 从现有数据中过滤女漫
        val femaleComics = allComicList.filter { it.type == ComicBean.TYPE_FEMALE }
        comicAdapter.updateData(femaleComics)
        scrollToTop()
    }

    /**
     * Changes only the title and the paging state; the adapter keeps the list that was shown
     * before the tab changed.
     */
    private fun loadBooklists() {
        binding.tvListTitle.setText("热门书单")
        currentTitle = "热门书单"
        // 重置分页状态
        resetPagingState()
        scrollToTop()
    }


    /**
     * Any text in the search box overrides every button: the click just runs the search again and
     * the button's own branch is skipped.
     */
    override fun onClick(v: View) {
        if (binding.etSearch.text.length > 0) {
            performSearch(binding.etSearch.text.toString())
            return
        }
        when (v.id) {
            R.id.ll_today_update -> {
                // 全网大热榜 - 显示全部内容
                binding.tvListTitle.setText("全网大热榜")
                currentTitle = "全网大热榜"
                // 重置分页状态
                resetPagingState()
                // Unlike the other buttons, this one restores the title that allows scroll paging.
                resetToAllComics()
            }

            R.id.ll_latest -> {
                // 最新上架 - 按ID降序显示
                binding.tvListTitle.setText("最新上架")
                currentTitle = "最新上架"
                // 重置分页状态
                resetPagingState()
                // The sort is by numeric id, which filterLatestComics explains.
                filterLatestComics()
            }

            R.id.ll_category -> {
                // 分类浏览 - 显示全部内容
                binding.tvListTitle.setText("分类浏览")
                currentTitle = "分类浏览"
                // 重置分页状态
                resetPagingState()
                resetToAllComics()
            }

            R.id.ll_popular -> {
                // 人气榜单 - 按热度值降序显示
                binding.tvListTitle.setText("人气榜单")
                currentTitle = "人气榜单"
                // 重置分页状态
                resetPagingState()
                // Reorders by heatValue, as filterPopularComics explains.
                filterPopularComics()
            }

            R.id.ll_booklist -> {
                // 热门书单 - 切换到书单标签
                binding.tabLayout.getTabAt(3)?.select()
            }
        }
    }

    /**
     * Wires three ways into performSearch: every text change, the clear button (through setText)
     * and the keyboard's search action.
     */
    private fun setupSearchView() {
        // 监听输入变化
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including the programmatic setText("") from the clear button, so
            // the list filters as the user types.
            override fun afterTextChanged(s: Editable?) {
                // 显示/隐藏清除按钮
                binding.ivClear.setVisibility(if (s.isNullOrEmpty()) View.GONE else View.VISIBLE)
                // 执行搜索
                performSearch(s.toString())
            }
        })

        // 清除按钮点击事件
        binding.ivClear.setOnClickListener {
            // This setText fires afterTextChanged, which calls performSearch(""). That already
            // resets the paging state, the list and the title; the lines below repeat the same
            // result.
            binding.etSearch.setText("")
            binding.ivClear.setVisibility(View.GONE)
            // 恢复显示全部数据
            resetToAllComics()
            binding.tvListTitle.setText("全网大热榜")
            currentTitle = "全网大热榜"

        }

        // 软键盘搜索按钮
        binding.etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The text watcher has usually already run this search, so pressing search mainly
                // serves to hide the keyboard.
                performSearch(binding.etSearch.text.toString())
                // 隐藏键盘
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }


    private fun filterLatestComics() {
        // 按ID降序排列现有数据
        // The ids are compared as numbers, so "10" sorts above "9". A string sort would do the
        // opposite. Ids that don't parse rank as 0.
        comicAdapter.updateData(allComicList.sortedByDescending { it.id.toIntOrNull() ?: 0 })
        // Every sort and filter ends with scrollToTop, so a replaced list never opens at the old
        // scroll offset.
        scrollToTop()
    }

    private fun filterPopularComics() {
        // 按热度值降序排列现有数据
        // The mock list is not in heat order: ids 5 onward carry higher heatValue than ids 1 to 4.
        // So this reorders the list rather than keeping it as it is. sortedByDescending returns a
        // new list and leaves allComicList untouched.
        comicAdapter.updateData(allComicList.sortedByDescending { it.heatValue })
        scrollToTop()
    }

    /**
     * Passes the master list, but updateData copies its elements, so the adapter's later appends
     * do not change allComicList.
     */
    private fun resetToAllComics() {
        comicAdapter.updateData(allComicList)
        scrollToTop()
    }

    /**
     * Resets paging first, so an append posted under the previous list is dropped even when the
     * keyword is blank.
     */
    private fun performSearch(keyword: String) {
        // 重置分页状态
        resetPagingState()
        // Blank includes whitespace-only input: "  " restores the full list and the paging title,
        // the same as an empty box.
        if (keyword.isBlank()) {
            resetToAllComics()
            binding.tvListTitle.setText("全网大热榜")
            currentTitle = "全网大热榜"
            return
        }

        // Matches on the title or the author ignoring case. Example: keyword "斗罗" keeps only id 2;
        // a keyword that matches nothing leaves an empty grid.
        val filteredList = allComicList.filter { comic ->
            comic.title.contains(keyword, ignoreCase = true) ||
                    comic.author.contains(keyword, ignoreCase = true)
        }
        comicAdapter.updateData(filteredList)
        binding.tvListTitle.setText("搜索：$keyword")
        // The title begins with "搜索：", so it never equals the paging title and search results do
        // not grow on scroll.
        currentTitle = "搜索：$keyword"
        scrollToTop()
    }

    private fun hideKeyboard() {
        val imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the search box's window token; hideSoftInputFromWindow works on the window that
        // holds the focused editor.
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    private fun scrollToTop() {
        // Jumps without animation, so the move happens at once even after a long scroll.
        binding.rvComics.scrollToPosition(0)
    }

    // RecyclerView Adapter
    inner class ComicAdapter : RecyclerView.Adapter<ComicAdapter.ComicViewHolder>() {

        /**
         * The adapter's own copy of the shown items. Both updateData branches copy elements into
         * it, so callers' lists never change when pages are appended.
         */
        private val comics = mutableListOf<ComicBean>()

        /**
         * Appending keeps the existing rows and notifies only the inserted range. Replacing clears
         * the list and redraws all rows.
         */
        fun updateData(newComics: List<ComicBean>, isAppend: Boolean = false) {
            if (isAppend) {
                val oldSize = comics.size
                comics.addAll(newComics)
                // oldSize is read before addAll, so the notified range begins at the first new
                // row. Example: 20 rows plus 10 gives positions 20 to 29.
                notifyItemRangeInserted(oldSize, newComics.size)
            } else {
                comics.clear()
                comics.addAll(newComics)
                notifyDataSetChanged()
            }
        }

        /**
         * Inflates one item binding per holder with attachToRoot false; RecyclerView attaches the
         * view itself.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ComicViewHolder {
            val binding = ItemComicBinding.inflate(
                LayoutInflater.from(parent.context),
                parent, false
            )
            return ComicViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ComicViewHolder, position: Int) {
            // Reads from the adapter's own list, so the position always refers to what
            // getItemCount reported.
            holder.bind(comics[position])
        }

        override fun getItemCount(): Int = comics.size

        /**
         * An inner class, so the click handler can read the adapter's comics and call the
         * fragment's requireContext.
         */
        inner class ComicViewHolder(private val binding: ItemComicBinding) :
            RecyclerView.ViewHolder(binding.root) {
            init {
                // 设置点击事件
                binding.root.throttleClick {
                    // adapterPosition is NO_POSITION while the holder is being removed or a
                    // notifyDataSetChanged is pending layout; in that case the click is ignored.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val comic = comics[position]
                        // 启动漫画详情页
                        ComicDetailActivity.start(requireContext(), comic)
                    }
                }
            }
            /**
             * Glide is given the item's context and the cover ImageView, and it shows the
             * placeholder drawable while loading or on failure. executePendingBindings applies the
             * data binding at once, so a recycled view does not briefly show the previous comic.
             */
            fun bind(comic: ComicBean) {
                // 使用DataBinding设置数据
                binding.comic = comic
                // 使用Glide加载图片
                Glide.with(itemView.context)
                    .load(comic.coverUrl)
                    .placeholder(R.mipmap.icon_avatar_def)
                    .error(R.mipmap.icon_avatar_def)
                    .into(binding.ivCover)
                // 执行绑定
                binding.executePendingBindings()
            }
        }
    }

    // 网格间距装饰类
    inner class GridSpaceItemDecoration(private val spacing: Int) :
        RecyclerView.ItemDecoration() {
        /**
         * Example with spacing 32 px: the left column gets 32 left and 16 right, and the right
         * column gets 16 left and 32 right. Neighbouring cells share a 32 px gap, the same as each
         * outer edge.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The position is taken from the adapter, not from the child index, so the column
            // stays correct after scrolling.
            val position = parent.getChildAdapterPosition(view)
            val layoutManager = parent.layoutManager as GridLayoutManager
            val spanCount = layoutManager.spanCount
            // With two spans, even positions are the left column and odd positions the right.
            val column = position % spanCount

            // 设置水平间距 - 统一间距
            if (column == 0) {
                // 左列
                outRect.left = spacing
                outRect.right = spacing / 2
            } else {
                // 右列
                outRect.left = spacing / 2
                outRect.right = spacing
            }

            // 设置垂直间距 - 统一间距
            if (position < spanCount) {
                // 第一行
                outRect.top = spacing
                // The first row gets spacing on both top and bottom. Later rows get only a bottom
                // gap, so every vertical gap equals spacing.
                outRect.bottom = spacing
            } else {
                // 其他行
                outRect.top = 0
                // With the first row's extra top, the grid starts one spacing below the top edge,
                // and every later row ends with one spacing below it.
                outRect.bottom = spacing
            }

            // 添加调试日志
            Log.d(
                "GridSpaceItemDecoration",
                "Position: $position, Column: $column, Left: ${outRect.left}, Right: ${outRect.right}, Top: ${outRect.top}, Bottom: ${outRect.bottom}"
            )
        }
    }
}
